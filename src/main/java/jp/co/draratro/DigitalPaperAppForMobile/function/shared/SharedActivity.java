/*
 * Receives files shared from other apps, keeps the PDFs among them as the application's device
 * list, and drives the save dialogs. onStart turns the share intent into DeviceInfo entries and
 * requests storage read permission once if a file cannot be opened. A first creation also shows
 * the way-selection dialog, the tutorial when the EULA is not agreed, and the startup message, and
 * removes unused files. The tag of the dialog that reported a destination is kept, across
 * recreation too, so a successful save result reaches that dialog's onFilesSaved. Save errors and
 * unknown formats show a message whose OK finishes the activity.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.file.FileCleaner;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.StartupMessageDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class SharedActivity extends BaseDialogActivity implements
        SaveProgressDialog.SaveResultListener, ImportDialogBase.DestinationListener {

    private static final String logTag = "SharedActivity";

    /**
     * 共有で受け取ったIntentです。
     */
    private Intent shareIntent = null;

    /**
     * Tag of the dialog that chose the destination. onSaveResult uses it to find that fragment
     * when the save succeeds.
     */
    private String saveDialogTag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared);
        // Kept for onStart and for the retry after the permission request, also after recreation.
        shareIntent = getIntent();
        // onSaveInstanceState always writes STATE_FIRST as false, so these one-time steps run on a
        // fresh start and not after recreation.
        if (savedInstanceState == null || savedInstanceState.getBoolean("STATE_FIRST", true)) {
            SelectWayDialog.newInstance().showInActivity(this,
                    "DIALOG_ID_DOC_IMPORT_SELECT_WAY");

            Context context = getApplicationContext();
            if (!AppPreferences.isAgreeEula(context)) {
                startTutorialActivity();
            }

            showStartupMessage();

            try {
                FileCleaner.removeUnusedFiles(this);
            } catch (IOException e) {
                Log.error(logTag, "Failed to remove unreserved file.", e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The new intent is only stored here; handleShareIntent reads it when onStart next runs.
        shareIntent = newIntent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the share is read again after returning from the tutorial or
        // another activity. Passing true allows one permission request.
        handleShareIntent(shareIntent, true);
    }

    @Override
    public void onPositiveClick(String dialogId) {
        switch (dialogId) {
            // Both error dialogs end the share flow when acknowledged; other dialog ids go to the
            // base class.
            case "DIALOG_ID_UNKNOWN_FORMAT":
            case "DIALOG_ID_SAVE_ERROR_MESSAGE":
                finish();
                break;
            default:
                super.onPositiveClick(dialogId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        saveDialogTag = savedInstanceState.getString("STATE_SAVE_REQUIRED_DIALOG_TAG");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_FIRST", false);
        outState.putString("STATE_SAVE_REQUIRED_DIALOG_TAG", saveDialogTag);
    }

    @Override
    public void onDestinationSelected(Folder folder, String dialogTag) {
        // Must come before the progress dialog, because its loader reads app.getDestinationFolder()
        // when it is created.
        getDPApplication().setDestinationFolder(folder);
        SaveProgressDialog.newInstance(R.string.saving)
                .show(getSupportFragmentManager(), "DIALOG_ID_PROGRESS");
        saveDialogTag = dialogTag;
    }

    @Override
    public void onSaveResult(SaveFilesLoader.SaveResult result) {
        Log.trace(result);

        int messageResId;

        // OK passes control to the originating dialog's onFilesSaved, and Canceled shows nothing.
        // Only the two error states fall through to the message below.
        switch (result.status) {
            case OK:
                if (saveDialogTag != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(saveDialogTag);
                    // A null fragment fails instanceof, so a tag that no longer finds a fragment
                    // is skipped.
                    if (fragment instanceof ImportDialogBase) {
                        ((ImportDialogBase)fragment).onFilesSaved();
                    }
                }
                return;

            case Canceled:
                return;

            case SaveError:
                messageResId = R.string.err_failed_to_file_copy;
                break;

            case StorageFull:
                messageResId = R.string.err_failed_to_file_copy_with_storage_full;
                break;

            default:
                throw new IllegalArgumentException("Unknown type. Result" + result);
        }

        // エラーメッセージ表示
        showSaveError(getString(messageResId));
    }

    private void showStartupMessage() {
        StartupMessageDialogFragment d = StartupMessageDialogFragment.newInstance();
        if (StartupMessageDialogFragment.shouldShowStartupMessage(getApplicationContext())) {
            d.showInActivity(this, "DIALOG_ID_STARTUP_MESSAGE");
        }
    }

    private void handleShareIntent(Intent intent, boolean onStart) {
        Log.trace(intent, onStart);
        List<Uri> uris;
        // ACTION_SEND carries one stream URI and ACTION_SEND_MULTIPLE carries a list. Any other
        // action, or a null intent, is reported as an unknown format.
        if (isSingleShare(intent)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            uris = new ArrayList<>();
            uris.add(uri);
        } else if (isMultipleShare(intent)) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            showCancelableMessageDialogAsync("DIALOG_ID_UNKNOWN_FORMAT",
                    getString(R.string.err_unknown_share_format),
                    false);
            return;
        }

        try {
            DPApplication app = getDPApplication();

            //DeviceInfo作成
            List<DeviceInfo> devices = new ArrayList<>();
            for (Uri uri : uris) {
                DeviceInfo deviceInfo = DeviceInfo.fromUri(this, uri);
                if (deviceInfo.isPdf()) {
                    //対応フォーマット以外はリストへ含めない
                    devices.add(deviceInfo);
                }
            }
            if (devices.size() == 0) {
                //対応フォーマットがなければ終了
                showCancelableMessageDialogAsync("DIALOG_ID_UNKNOWN_FORMAT",
                        getString(R.string.err_unknown_share_format),
                        false);
                return;
            }
            List<DeviceInfo> currentDevices = app.getDevices();
            // The list is replaced only when it differs, so a repeated onStart with the same share
            // keeps the existing list object.
            if (currentDevices == null || !devices.equals(currentDevices)) {
                //受け取ったファイルが前回と違う場合のみ設定する
                app.setDevices(devices);
            }
            return;
        } catch (FileNotFoundException e) {
            Log.error(logTag, e.getMessage(), e);

            //権限がなければonStart()からの呼び出し時のみ要求する
            if (!hasStoragePermission() && onStart) {
                requestStoragePermission();
                return;
            }
        } catch (IllegalArgumentException e) {
            Log.error(logTag, e.getMessage(), e);
        }

        showCancelableMessageDialogAsync("DIALOG_ID_UNKNOWN_FORMAT",
                getString(R.string.err_document_not_exists),
                false);
    }

    private boolean isSingleShare(Intent shareIntent) {
        return shareIntent != null
                && Intent.ACTION_SEND.equals(shareIntent.getAction());
    }

    private boolean isMultipleShare(Intent shareIntent) {
        return shareIntent != null
                && Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction());
    }

    private void showSaveError(String message) {
        showCancelableMessageDialogAsync("DIALOG_ID_SAVE_ERROR_MESSAGE",
                message,
                false);
    }

    /**
     * 外部ストレージにアクセスできる権限があるか確認します。
     *
     * @return 権限許可の場合はtrue、許可がない場合はfalse
     */
    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 権限がない場合にPermissionを要求します。
     */
    private void requestStoragePermission() {
        Log.trace();
        List<String> permissions = new ArrayList<>();
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissions.add(permission);
        Log.info(logTag, "Permission request. permission:" + permission);
        String[] requestPermissions = permissions.toArray(new String[permissions.size()]);
        // Request code 1000 is matched in onRequestPermissionsResult.
        requestPermissions(requestPermissions, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        Log.trace(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                // Retries with onStart false whether or not the permission was granted, so a
                // second FileNotFoundException shows the not-exists message instead of requesting
                // again.
                handleShareIntent(shareIntent, false);

                break;
            default:
                // DO NOTHING
        }
    }
}
