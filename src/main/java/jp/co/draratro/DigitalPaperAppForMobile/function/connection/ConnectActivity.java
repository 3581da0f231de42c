/*
 * Connection screen with two modes chosen by NFC support. With NFC it shows a search fragment and
 * connects to the access point read from a tag, either at launch or through onNewIntent. Without
 * NFC it shows a device list that the base class's device search fills, started in onResume and
 * stopped in onPause. connect first makes sure Wi-Fi is on and the location permission is held,
 * keeping the access point in pendingAccessPoint until onLocationGranted replays it. It then
 * connects behind a cancelable spinner and hands a found device to connectByDeviceType. Dialog
 * tags decide how button and cancel clicks are routed here or to the base class.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.TimerProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class ConnectActivity extends BaseConnectActivity {

    private static final String TAG = ConnectActivity.class.getSimpleName();
    /**
     * Set by showSearchProgressDialog. onDeviceAdded connects only when an added item's title
     * equals it.
     */
    private String selectedDeviceId;

    // to connect after location permission granted
    private AccessPointConnector.AccessPoint pendingAccessPoint = null;

    /**
     * デバイス一覧を表示する
     */
    private void showDeviceList() {
        Log.trace();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new DeviceListFragment(), "FRAGMENT_TAG_CONTENT").commit();
    }

    /**
     * DigitalPaper の検索画面を表示し、NFC で起動された場合は接続を開始する
     */
    private void showSearchScreen() {
        Log.trace();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new SearchDigitalPaperFragment(), "FRAGMENT_TAG_CONTENT").commit();
        // getIntent() is the launching intent, so a launch from an NFC tag starts connecting at
        // once.
        Intent intent = getIntent();
        if (intent != null && AccessPointConnector.isNfcTagIntent(intent)) {
            Log.info(TAG, "Start by NFC.");
            connectByNfc(intent);
        }
    }

    private void openWifiSettings() {
        Intent wifiSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        wifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(wifiSettings);
    }

    private void dismissCancelableSpinner() {
        Log.trace();
        // Same tag as showCancelableSpinner uses.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DIALOG_ID_CANCELABLE_SPINNER_PROGRESS");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs in order: Wi-Fi check, permission check, spinner, then the connect attempt. The
     * listener dismisses through runOnUiThread, so it works from any thread.
     */
    private void connect(final AccessPointConnector.AccessPoint accessPoint) {
        Log.trace(accessPoint);

        // Stops here and asks to enable Wi-Fi, so the user has to start the connection again.
        if (networkConnection.supportsNetworkSpecifier() && !networkConnection.isWifiEnabled()) {
            showEnableWifiDialog();
            return;
        }

        if (networkConnection.isAndroidQOrLater()) {
            if (!hasLocationPermission()) {
                // Kept so that onLocationGranted can call connect again with the same access
                // point.
                pendingAccessPoint = accessPoint;
                // パーミッション許可ダイアログを表示
                showLocationPermissionDialog();
                return;
            }
            // Cleared once the permission is held, so a later grant does not replay a stale
            // target.
            pendingAccessPoint = null;
        }

        showSpinner(getString(R.string.connecting));

        networkConnection.connect(accessPoint, new AccessPointConnector.ConnectionListener() {
            @Override
            public void onFailure() {
                Log.trace();
                dismissCancelableSpinnerAsync();
                // Separates a saved Wi-Fi setting that could not be updated, which needs the user
                // to act in settings, from a plain failure.
                if (networkConnection.isWifiUpdateFailed()) {
                    ConnectActivity.this.showWifiSettingOverrideError(accessPoint.ssid);
                } else {
                    showConnectFailedError();
                }
            }

            @Override
            public void onDeviceFound(String serialNumber, String host, AccessPointConnector.SupportState supportState) {
                Log.trace(serialNumber, host);
                dismissCancelableSpinnerAsync();
                // Argument order is serial, host, then support state. onDeviceAdded passes item
                // fields in the same positions.
                connectByDeviceType(serialNumber, host, supportState);
            }
        });
    }

    private void connectByNfc(Intent intent) {
        Log.trace(intent);
        // A tag read while a search is running cancels it, but only when network specifiers are
        // supported. Otherwise the tag is ignored.
        if (networkConnection.isSearching()) {
            if (networkConnection.supportsNetworkSpecifier()) {
                networkConnection.release();
                dismissCancelableSpinnerAsync();
            }
            return;
        }

        String showDialogTag = getSpinnerTag();
        // Any visible dialog other than the NFC error blocks a new tag. Re-tapping after a read
        // error is allowed.
        if (showDialogTag != null && !"DIALOG_ID_NFC_ERROR".equals(showDialogTag)) {
            Log.info(TAG, "startConnectByNFC showDialogTag:" + showDialogTag);
            return;
        }

        String nfcUri = getString(R.string.nfc_uri);
        AccessPointConnector.AccessPoint accessPoint = networkConnection.readAccessPointFromNfc(intent, nfcUri);

        if (accessPoint == null) {
            Log.info(TAG, "serial is null");
            showCancelableMessageDialogAsync("DIALOG_ID_NFC_ERROR", getString(R.string.err_failed_to_read_nfc), false);
        } else {
            // 表示中の NFC エラーダイアログを閉じる
            dismissDialogAsync("DIALOG_ID_NFC_ERROR");
            // A later connect attempt dismisses the NFC error dialog.
            connect(accessPoint);
        }
    }

    private void showWifiSettingOverrideError(String ssid) {
        // Its positive button opens Wi-Fi settings in onPositiveClick, and its negative button
        // does nothing.
        showMessageDialogAsync("DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR", getString(R.string.err_require_remove_wifi_setting, ssid), getString(R.string.to_wifi_setting), getString(R.string.cancel));
    }

    private void showCancelableSpinner(String message) {
        TimerProgressDialogFragment.newInstance(message, getString(R.string.cancel)).showInActivity(this, "DIALOG_ID_CANCELABLE_SPINNER_PROGRESS");
    }

    @Override
    protected void onLocationGranted() {
        super.onLocationGranted();
        // Resumes the connect that was parked while the permission dialog was shown.
        connect(pendingAccessPoint);
    }

    protected void dismissCancelableSpinnerAsync() {
        Log.trace();
        // Dismissal is posted to the UI thread.
        runOnUiThread(this::dismissCancelableSpinner);
    }

    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            // These dialogs only inform, so a positive click just lets them close without calling
            // the base handler.
            case "DIALOG_ID_UNKNOWN_FORMAT":
            case "DIALOG_ID_NFC_ERROR":
                return;

            // Opens system Wi-Fi settings; onNegativeClick ignores the same tag.
            case "DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR":
                openWifiSettings();
                return;

            default:
                super.onPositiveClick(tag);
                break;
        }
    }

    @Override
    protected void onDeviceAdded(DeviceListAdapter.Item item) {
        Log.trace(item);
        // Selecting a device and adding a matching item must happen in that order. The subtitle
        // goes in as the serial and the detail as the host.
        if (selectedDeviceId != null && selectedDeviceId.equals(item.title)) {
            dismissSearchSpinner();
            connectByDeviceType(item.subtitle, item.detail, item.supportState);
            stopDeviceSearch();
        }
        // Only list mode shows the list fragment, so only then is there something to refresh.
        if (!isNfcSupported()) {
            DeviceListFragment deviceListFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CONTENT");
            if (deviceListFragment != null) {
                deviceListFragment.refreshDeviceList();
            }
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        switch (tag) {
            case "DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR":
                // do nothing.
                break;
            default:
                super.onNegativeClick(tag);
                break;
        }
    }

    @Override
    public void onSearchSpinnerCancelled(String tag) {
        Log.trace();
        switch (tag) {
            case "DIALOG_ID_CANCELABLE_SPINNER_PROGRESS":
                // Cancelling the connect spinner releases the network connection, which ends the
                // attempt started in connect.
                networkConnection.release();
                break;
            default:
                super.onSearchSpinnerCancelled(tag);
        }
    }

    protected void showSpinner(String message) {
        Log.trace();
        // Posted to the UI thread, since connect may run from a permission callback as well as
        // from UI events.
        runOnUiThread(() -> showCancelableSpinner(message));
    }

    /**
     * Records the id that onDeviceAdded matches against before starting the search.
     */
    public void showSearchProgressDialog(String deviceId) {
        // Stored before the search starts, so no added device can be checked against an old id.
        selectedDeviceId = deviceId;
        showSearchSpinner(getString(R.string.connecting));
        startDeviceSearch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect);
        setTitle(getString(R.string.connect_to_devices));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (isNfcSupported()) {
            showSearchScreen();
        } else {
            showDeviceList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without NFC support the activity offers no options menu.
        if (!isNfcSupported()) {
            // ネットワークに接続していない場合は何もしない
            return false;
        }
        getMenuInflater().inflate(R.menu.common_menu, menu);
        return true;
    }

    /**
     * 起動中に NFC タグを読み取った場合の接続処理
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AccessPointConnector.isNfcTagIntent(intent)) {
            connectByNfc(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // close this activity and return to previous activity (if there is any)
                return true;
            case R.id.menu_about_app:
                startAboutActivity();
                return true;
            case R.id.menu_pair_off:
                startPairOffActivity();
                return true;
            case R.id.menu_online_help:
                openOnlineHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * アプリがバックグラウンドに入る場合
     * - NW 接続をストップ
     */
    @Override
    public void onPause() {
        super.onPause();
        // The spinner is dismissed and the search stopped while in the background.
        dismissSpinnerAsync();
        stopDeviceSearch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only list mode searches continuously. NFC mode connects from tags instead.
        if (!isNfcSupported()) {
            startDeviceSearch();
        }
    }

    @Override
    protected String getSpinnerTag() {
        // && binds tighter than ||, so a tag counts when its dialog is shown and not pending
        // dismissal, or when it is pending to be shown. UNKNOWN_FORMAT is checked before
        // NFC_ERROR, and other tags are left to the base class.
        if (getSupportFragmentManager().findFragmentByTag("DIALOG_ID_UNKNOWN_FORMAT") != null && !hasPendingDismissal("DIALOG_ID_UNKNOWN_FORMAT") || hasPendingDialog("DIALOG_ID_UNKNOWN_FORMAT")) {
            return "DIALOG_ID_UNKNOWN_FORMAT";
        } else if (getSupportFragmentManager().findFragmentByTag("DIALOG_ID_NFC_ERROR") != null && !hasPendingDismissal("DIALOG_ID_NFC_ERROR") || hasPendingDialog("DIALOG_ID_NFC_ERROR")) {
            return "DIALOG_ID_NFC_ERROR";
        }
        return super.getSpinnerTag();
    }

    @Override
    protected void onDeviceListCleared() {
        // The fragment re-reads the device list itself. This runs only in list mode, where that
        // fragment exists.
        if (!isNfcSupported()) {
            DeviceListFragment deviceListFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CONTENT");
            if (deviceListFragment != null) {
                deviceListFragment.refreshDeviceList();
            }
        }
    }
}
