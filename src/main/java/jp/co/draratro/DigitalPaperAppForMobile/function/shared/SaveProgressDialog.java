/*
 * Shows a progress dialog that cannot be cancelled by Back or an outside touch while a loader
 * saves the shared files, then hands the loader's result to the host activity. onActivityCreated
 * starts the loader with the destination folder and device list held by the application. Progress
 * arrives as local broadcasts carrying doubles, which are scaled to fit the dialog's int range. A
 * result dismisses the dialog and goes to a host implementing SaveResultListener, while Cancel
 * dismisses it and cancels the loader instead.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class SaveProgressDialog extends BaseDialogFragment {
    private static final String logTag = SaveProgressDialog.class.getSimpleName();

    /**
     * Holds the result once it has been delivered. While it is set, onActivityCreated on this
     * instance does not start the loader again.
     */
    private SaveFilesLoader.SaveResult savedResult;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        final LoaderManager loaderManager = LoaderManager.getInstance(this);

        // initLoader with id 1 reuses a loader already registered under that id, so a recreated
        // fragment reconnects to the running save instead of starting a second one.
        if (activity != null && savedResult == null) {
            final DPApplication app = (DPApplication) activity.getApplication();
            final List<DeviceInfo> devices = app.getDevices();

            loaderManager.initLoader(1, null,
                    new LoaderManager.LoaderCallbacks<SaveFilesLoader.SaveResult>() {
                @Override
                public Loader<SaveFilesLoader.SaveResult> onCreateLoader(int id, Bundle b) {
                    Log.trace(id, b);
                    return new SaveFilesLoader(activity, app.getDestinationFolder(), devices);
                }

                @Override
                public void onLoaderReset(Loader<SaveFilesLoader.SaveResult> loader) {
                    Log.trace(loader);
                }

                @Override
                public void onLoadFinished(Loader<SaveFilesLoader.SaveResult> loader,
                        SaveFilesLoader.SaveResult data) {
                    Log.trace(loader, data);
                    savedResult = data;
                    onResultReceived(data);
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.DialogTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar starts indeterminate, and updateProgress switches it to determinate once a
        // non-zero progress value arrives.
        progressDialog.setIndeterminate(true);

        Bundle b = getArguments();
        int messageId = R.string.sending;
        if (b != null && b.containsKey("ARGS_MESSAGE_ID")) {
            messageId = b.getInt("ARGS_MESSAGE_ID");
        }
        progressDialog.setMessage(getString(messageId));
        // A null format hides the counter text under the bar; the numbers there could otherwise be
        // values divided by calcUnitScale rather than the raw ones.
        progressDialog.setProgressNumberFormat(null);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelClicked(dialog, which);
                    }
                });

        // Back presses and outside touches cannot close the dialog, which leaves Cancel as the
        // user's way to stop the save.
        setCancelable(false);

        return progressDialog;
    }

    public static SaveProgressDialog newInstance(int stringId) {
        SaveProgressDialog dialog = new SaveProgressDialog();

        Bundle b = new Bundle();
        b.putInt("ARGS_MESSAGE_ID", stringId);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Registration here is undone in onPause() with the same application context.
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(progressReceiver, new IntentFilter("BROADCAST_ACTION_SAVE_FILES_PROGRESS"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .unregisterReceiver(progressReceiver);
        }
    }

    /**
     * Called from onLoadFinished. The host receives the result only if it implements
     * SaveResultListener; otherwise the dialog just closes.
     */
    private void onResultReceived(SaveFilesLoader.SaveResult result) {
        dismiss(); // このDialogを削除する

        Activity a = getActivity();
        if (a != null && (a instanceof SaveResultListener)) {
            SaveResultListener l = (SaveResultListener) a;
            l.onSaveResult(result);
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        stopLoader();
    }

    /**
     * Cancels the loader started under id 1 in onActivityCreated. If no loader exists yet, only
     * the dismissal happens.
     */
    private void stopLoader() {
        dismiss(); // このDialogを削除する
        final LoaderManager manager = LoaderManager.getInstance(this);
        Loader loader = manager.getLoader(1);
        if (loader != null) {
            loader.cancelLoad();
        }
    }

    /**
     * Reads progress and max from the extras, defaulting each to 0 when absent, and ignores
     * broadcasts that arrive while the fragment has no activity.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.trace(context, intent);
            if (getActivity() == null) {
                return;
            }
            double progress = intent.getDoubleExtra("KEY_PROGRESS", 0);
            double max = intent.getDoubleExtra("KEY_MAX", 0);
            Log.info(logTag, "Received progress (progress:" + progress + " max:" + max + ")");
            updateProgress(progress, max);
        }
    };

    /**
     * Picks a divisor of 1, or a power of 1024, so that max divided by it fits in an int. For
     * example, max = 5,000,000,000 exceeds 2,147,483,647, so the scale becomes 1024 and max/scale
     * is about 4,882,812, which fits. Only above roughly 2.2e12 does the loop step up to 1024²,
     * and so on.
     */
    private double calcUnitScale(double max) {
        if (max > Integer.MAX_VALUE) {
            // intに収まらない場合のみ単位を大きくする
            double scale = 1024;    // KB
            while ((max / scale) > Integer.MAX_VALUE) {
                scale *= 1024;      // MB or GB
            }
            return scale;
        } else {
            return 1;
        }
    }

    /**
     * Both values are divided by the same scale, so the filled fraction of the bar is kept. For
     * example, with max 5e9 and progress 2.5e9 the bar gets max 4,882,812 and progress 2,441,406,
     * which is half full. A progress of exactly 0 keeps the bar indeterminate.
     */
    private void updateProgress(double progress, double max) {
        double scale = calcUnitScale(max);
        int iMax = (int) (max / scale);
        int iProgress = (int) (progress / scale);
        Log.trace(progress, max, iProgress);
        ProgressDialog d = (ProgressDialog) getDialog();
        if (progress == 0) {
            d.setIndeterminate(true);
        } else {
            d.setIndeterminate(false);
        }
        d.setMax(iMax);
        d.setProgress(iProgress);
    }

    /**
     * Implemented by the host activity to receive the save outcome once the dialog has closed.
     */
    public interface SaveResultListener {
        public void onSaveResult(SaveFilesLoader.SaveResult result);
    }
}
