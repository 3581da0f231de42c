/*
 * Runs the connection flow shared by the connect screens. startDeviceSearch empties the shared
 * devices list and starts multicast DNS, and each found service gets its own thread that asks its
 * host for a serial number and API version and adds a new item under the list's lock.
 * connectByDeviceType moves to a worker thread, where connect logs in with a stored client key or
 * starts pairing; pairing parks the service in pendingService until the PIN dialog answers through
 * onPinSubmitted or onPinCancelled. Every success ends in onConnected, which hands the service and
 * networkConnection to the application and opens the next screen on the UI thread.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetRegisterSerialNumberResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M5PostRegisterCaResponse;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.TimerProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.document.DocImportActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.document.DocListActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * Finds readers by service discovery, pairs with a new reader by its PIN or logs in to a paired
 * one, hands the connection to DPApplication and opens the screen named by EXTRA_NEXT_FLOW
 * (1: DocImportActivity, 2: DocListActivity, none: stay).
 */
public abstract class BaseConnectActivity extends BaseDialogActivity
        implements PinInputDialogFragment.PinInputListener, TimerProgressDialogFragment.CancelListener {

    private static final String TAG = "BaseConnectActivity";
    private static final String SEARCH_SPINNER_TAG = "DIALOG_ID_SEARCH_SPINNER";
    private static final String DIALOG_ID_PIN_INPUT = "DIALOG_ID_PIN_INPUT";
    private static final String DIALOG_ID_PIN_ERROR = "DIALOG_ID_PIN_ERROR";
    private static final String DIALOG_ID_CONNECT_ERROR = "DIALOG_ID_CONNECT_ERROR";
    private static final String DIALOG_ID_ENABLE_WIFI = "DIALOG_ID_ENABLE_WIFI";
    private static final int REQUEST_LOCATION = 1000;

    /** The screen to open once connected: 1 sends documents, 2 lists them, 0 stays. */
    protected int nextFlow;

    /**
     * Readers found in the current search; every access locks the list, because discovery threads
     * add to it while the UI reads copies of it.
     */
    private final List<DeviceListAdapter.Item> devices = new ArrayList<>();
    /** The reader being paired, between the first pairing steps and the PIN. */
    private DigitalPaperService pendingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, so the screen stays after connecting.
        nextFlow = getIntent().getIntExtra("EXTRA_NEXT_FLOW", 0);
    }

    // ---- search

    protected void startDeviceSearch() {
        synchronized (devices) {
            devices.clear();
        }
        // The list is emptied and subclasses told before discovery restarts, so no result of the
        // new search can be lost to the clear.
        onDeviceListCleared();
        networkConnection.searchWithDefaultNetwork(this::onServiceFound);
    }

    protected void stopDeviceSearch() {
        networkConnection.stopMulticastDns();
    }

    protected List<DeviceListAdapter.Item> getDevices() {
        synchronized (devices) {
            // A copy is returned, so callers can iterate it while discovery threads keep adding.
            return new ArrayList<>(devices);
        }
    }

    /** Asks the reader behind a found service for its serial number and API version. */
    private void onServiceFound(NsdServiceInfo info) {
        // Each found service gets its own thread, since several can be found at once and these
        // calls go over the network.
        new Thread(() -> {
            String host = info.getHost().getHostAddress();
            GetRegisterSerialNumberResponse serial = networkConnection.fetchSerialNumber(host);
            // A host that gives no serial number is dropped without being listed.
            if (serial == null) {
                return;
            }
            AccessPointConnector.SupportState state = networkConnection.checkApiVersion(host);
            // The serial number is passed for both of the first two arguments; the support state
            // travels with the item so connectByDeviceType can refuse an unsupported reader.
            DeviceListAdapter.Item item = new DeviceListAdapter.DeviceItem(serial.value, serial.value, host, state);
            synchronized (devices) {
                // The same reader can be announced more than once; contains uses the item's
                // equals, and the check and the add share one lock so two threads can't both add
                // it.
                if (devices.contains(item)) {
                    return;
                }
                devices.add(item);
            }
            // Called outside the lock and still on the discovery thread.
            onDeviceAdded(item);
        }).start();
    }

    /** A reader was found; called off the UI thread. */
    protected void onDeviceAdded(DeviceListAdapter.Item item) {
    }

    /** The device list was emptied for a new search. */
    protected void onDeviceListCleared() {
    }

    /** Shows the cancelable spinner of a search for a reader. */
    protected void showSearchSpinner(String message) {
        // Posted to the UI thread, so callers on any thread may show it.
        runOnUiThread(() -> TimerProgressDialogFragment.newInstance(message, getString(R.string.cancel))
                .showInActivity(this, SEARCH_SPINNER_TAG));
    }

    /** Dismisses the search spinner; may be called from any thread. */
    protected void dismissSearchSpinner() {
        runOnUiThread(() -> {
            // Looked up by tag, so a spinner already dismissed or never shown is skipped.
            DialogFragment spinner = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_SPINNER_TAG);
            if (spinner != null) {
                spinner.dismiss();
            }
        });
    }

    /** The user asked how to put the phone on the reader's Wi-Fi. */
    protected void showWifiSettingsDialog() {
        WifiSettingsDialog.newInstance().showInActivity(this, "DIALOG_ID_CONNECT02");
    }

    @Override
    public void onCancel(String sourceId) {
        onSearchSpinnerCancelled(sourceId);
    }

    public void onSearchSpinnerCancelled(String tag) {
        // The spinner reports its tag as the source id; only the search spinner stops discovery.
        if (SEARCH_SPINNER_TAG.equals(tag)) {
            stopDeviceSearch();
        }
    }

    // ---- connecting

    public void connectByDeviceType(String serialNumber, String host, AccessPointConnector.SupportState state) {
        Log.trace(serialNumber, host, state);
        // Only a reader whose API version check gave Support is connected to; every other state
        // gets the unsupported-device message.
        if (state != AccessPointConnector.SupportState.Support) {
            showCancelableMessageDialogAsync(DIALOG_ID_CONNECT_ERROR, getString(R.string.err_unsupported_device), false);
            return;
        }
        showSpinnerAsync(getString(R.string.connecting));
        // connect calls the reader, so it leaves the UI thread; the spinner shown just before is
        // dismissed by onConnected, by the PIN step or by showConnectError.
        new Thread(() -> connect(serialNumber, host)).start();
    }

    private void connect(String serialNumber, String host) {
        DigitalPaperService service;
        try {
            // Both ports come from integer resources; a GeneralSecurityException from the
            // constructor ends the attempt with the connect error.
            service = new DigitalPaperService(getApplicationContext(), host,
                    getResources().getInteger(R.integer.plain_port), getResources().getInteger(R.integer.tls_port));
        } catch (GeneralSecurityException e) {
            Log.error(TAG, "Failed to create the service.", e);
            showConnectError(R.string.err_failed_to_connect);
            return;
        }
        // The reader's serial number serves as the client id, the same key under which
        // ClientKeyStore holds this phone's key for that reader.
        service.setClientId(serialNumber);
        // A stored key means this reader was paired before, so it logs in; without one it pairs
        // from the start.
        if (ClientKeyStore.loadBytes(getApplicationContext(), serialNumber) != null) {
            service.logIn(serialNumber, new Result<Void>() {
                @Override
                public void onSuccess(Void data) {
                    onConnected(service);
                }

                @Override
                void onFailure(ErrorResult result) {
                    // AuthHandler forgets a certificate the reader refuses.
                    boolean refused = ClientKeyStore.loadBytes(getApplicationContext(), serialNumber) == null;
                    // A key present before the call but gone now selects the pairing-refused
                    // message over the general one.
                    showConnectError(refused ? R.string.err_pairing_refused : R.string.err_failed_to_connect);
                }
            });
        } else {
            startPairing(service);
        }
    }

    /** Runs the first pairing steps, then asks for the PIN the reader shows. */
    private void startPairing(DigitalPaperService service) {
        // Stored before the call so the PIN dialog, shown later from the callback, can reach the
        // service.
        pendingService = service;
        service.startPairing(new Result<Void>() {
            @Override
            public void onSuccess(Void data) {
                dismissSpinnerAsync();
                // The PIN dialog answers through onPinSubmitted or onPinCancelled.
                runOnUiThread(() -> new PinInputDialogFragment().showInActivity(BaseConnectActivity.this, DIALOG_ID_PIN_INPUT));
            }

            @Override
            void onFailure(ErrorResult result) {
                // Once cleared, a late PIN submission does nothing.
                pendingService = null;
                showConnectError(R.string.err_failed_to_connect);
            }
        });
    }

    @Override
    public void onPinSubmitted(String pin) {
        // Read once into a local, because the field is cleared from callbacks on other threads.
        DigitalPaperService service = pendingService;
        if (service == null) {
            return;
        }
        showSpinnerAsync(getString(R.string.connecting));
        // Authentication runs on its own thread while the connecting spinner shows.
        new Thread(() -> service.authenticate(pin, new Result<Void>() {
            @Override
            public void onSuccess(Void data) {
                pendingService = null;
                onConnected(service);
            }

            @Override
            void onFailure(ErrorResult result) {
                // Only an M5PostRegisterCaResponse carrying the incorrect-PIN code counts as a
                // wrong PIN; pendingService is then kept so the error dialog's positive button can
                // pair again.
                if (result.errorResponse instanceof M5PostRegisterCaResponse
                        && M5PostRegisterCaResponse.ERROR_CODE_INCORRECT_PIN.equals(result.errorResponse.error_code)) {
                    dismissSpinnerAsync();
                    showCancelableMessageDialogAsync(DIALOG_ID_PIN_ERROR, getString(R.string.err_wrong_pin), false);
                } else {
                    // Any other failure abandons the pairing.
                    pendingService = null;
                    showConnectError(R.string.err_failed_to_connect);
                }
            }
        })).start();
    }

    @Override
    public void onPinCancelled() {
        pendingService = null;
        // Cancelling drops the half-paired service and releases the network request
        // networkConnection holds.
        networkConnection.releaseNetworkRequest();
    }

    private void onConnected(DigitalPaperService service) {
        // Both are handed over before the next screen starts, so it finds the connection already
        // set.
        getDPApplication().setConnection(service);
        getDPApplication().setNetworkConnection(networkConnection);
        dismissSpinnerAsync();
        runOnUiThread(this::startNextScreen);
    }

    private void startNextScreen() {
        // Example: nextFlow 2 opens DocListActivity; 0 or any value other than 1 or 2 leaves next
        // null.
        Class<?> next = nextFlow == 1 ? DocImportActivity.class : nextFlow == 2 ? DocListActivity.class : null;
        // Reset so a later connection from this screen stays unless a new flow is set.
        nextFlow = 0;
        if (next == null) {
            // Staying on this screen, the options menu is rebuilt instead.
            invalidateOptionsMenu();
            return;
        }
        startActivity(new Intent(this, next));
        // TopActivity stays beneath the next screen; any other connect screen closes.
        if (!(this instanceof TopActivity)) {
            finish();
        }
    }

    private void showConnectError(int messageId) {
        dismissSpinnerAsync();
        showCancelableMessageDialogAsync(DIALOG_ID_CONNECT_ERROR, getString(messageId), false);
    }

    /** The Wi-Fi connection to the reader failed. */
    protected void showConnectFailedError() {
        showCancelableMessageDialogAsync(DIALOG_ID_CONNECT_ERROR, getString(R.string.err_failed_to_connect), false);
    }

    // ---- Wi-Fi, location and dialogs

    protected boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void showLocationPermissionDialog() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results of other requests get only the superclass handling.
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        // An empty result counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationGranted();
        } else {
            showCancelableMessageDialogAsync(DIALOG_ID_CONNECT_ERROR, getString(R.string.err_location_permission), false);
        }
    }

    /** The location permission was granted; subclasses go on connecting. */
    protected void onLocationGranted() {
        // The default only traces; subclasses override it to go on connecting.
        Log.trace();
    }

    protected void showEnableWifiDialog() {
        showMessageDialogAsync(DIALOG_ID_ENABLE_WIFI, getString(R.string.err_wifi_disabled),
                getString(R.string.to_wifi_setting), getString(R.string.cancel));
    }

    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            case DIALOG_ID_CONNECT_ERROR:
                // Acknowledging a connect error needs nothing more.
                break;
            case DIALOG_ID_PIN_ERROR:
                // Pairing starts over: the reader forgot the attempt that failed.
                if (pendingService != null) {
                    showSpinnerAsync(getString(R.string.connecting));
                    DigitalPaperService service = pendingService;
                    // The parked service is reused and startPairing runs on a worker thread, as it
                    // does from connect.
                    new Thread(() -> startPairing(service)).start();
                }
                break;
            case DIALOG_ID_ENABLE_WIFI:
                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in a task of its own.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                super.onPositiveClick(tag);
                break;
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        // Cancel on the Wi-Fi prompt is consumed here; other dialogs get the superclass handling.
        if (!DIALOG_ID_ENABLE_WIFI.equals(tag)) {
            super.onNegativeClick(tag);
        }
    }

    /** Both error kinds end the attempt the same way. */
    private abstract static class Result<T> implements DigitalPaperService.Callback<T> {
        /**
         * Subclasses implement onSuccess and this one method; both error callbacks land here, so
         * each call site has a single failure path.
         */
        abstract void onFailure(ErrorResult result);

        @Override
        public void onError(ErrorResult result) {
            onFailure(result);
        }

        @Override
        public void onFatalError(ErrorResult result) {
            onFailure(result);
        }
    }
}
