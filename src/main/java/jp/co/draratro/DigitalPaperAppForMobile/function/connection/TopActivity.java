/*
 * Runs the top screen, which sends documents to a paired device or fetches them from it over
 * Wi-Fi. The two buttons start an import flow (1) or a list flow (2). When not connected, the flow
 * number goes to ConnectActivity, or, on a device without NFC that has a saved serial number, it
 * is stored in nextFlow while a device search runs until onDeviceAdded sees a matching title. NFC
 * tag intents are read into an access point and passed to connect, which may wait in
 * pendingAccessPoint for location permission. Cancelling the spinner tagged
 * DIALOG_ID_CANCELABLE_SPINNER_PROGRESS releases networkConnection.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.TransferFileRepository;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.TimerProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.file.FileCleaner;
import jp.co.draratro.DigitalPaperAppForMobile.function.document.DocImportActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.document.DocListActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class TopActivity extends BaseConnectActivity {

	/** Tag. */
	private static final String TAG = TopActivity.class.getSimpleName();

	/**
	 * Access point waiting for location permission; set by connect when permission is missing and
	 * passed to connect again from onLocationGranted.
	 */
	private AccessPointConnector.AccessPoint pendingAccessPoint = null;

	/**
	 * Serial number read from preferences in startNextFlow just before startDeviceSearch, then
	 * compared against each added device's title.
	 */
	private String pairedDevice;
	
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing the top screen.
		moveTaskToBack(true);
	}

	// intentionally does nothing on this screen
	@Override
	protected void onDeviceListCleared() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		showStartupMessage();
		initViews();

		// Checking the launching intent lets a tag that started the app connect at once; later
		// tags arrive through onNewIntent.
		Intent intent = getIntent();
		if (AccessPointConnector.isNfcTagIntent(intent)) {
			handleIntent(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (AccessPointConnector.isNfcTagIntent(intent)) {
			handleIntent(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_pair_off:
			startPairOffActivity();
			return true;
		case R.id.menu_online_help:
			openOnlineHelp();
			return true;
		case R.id.menu_about_app:
			startAboutActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the foreground drops any spinner and stops device search, so onDeviceAdded does
		// not fire while paused.
		dismissSpinnerAsync();
		stopDeviceSearch();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Pair-off and online help are shown only while no device is connected.
		if (getDPApplication().isConnected()) {
			menu.findItem(R.id.menu_pair_off).setVisible(false);
			menu.findItem(R.id.menu_online_help).setVisible(false);
		} else {
			menu.findItem(R.id.menu_pair_off).setVisible(true);
			menu.findItem(R.id.menu_online_help).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Show Eula Activity
		if (! AppPreferences.isAgreeEula(getApplicationContext())) {
			startTutorialActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// Unused files are removed on every start; an IOException is logged and swallowed so
			// the screen still opens.
			FileCleaner.removeUnusedFiles(this);
		} catch (IOException e) {
			Log.error(TAG, "Failed to remove unreserved file.", e);
		}
	}

	@Override
	protected void onDeviceAdded(DeviceListAdapter.Item item) {
		// Only the device whose title equals the saved serial connects; its subtitle and detail
		// fill the serial-number and host slots that connect's callback uses, and search stops
		// afterwards.
		if (pairedDevice.equals(item.title)) {
			dismissSearchSpinner();
			connectByDeviceType(item.subtitle, item.detail, item.supportState);
			stopDeviceSearch();
		}
	}

	@Override
	protected void onLocationGranted() {
		super.onLocationGranted();
		// Retries the connection that was deferred for lack of location permission.
		connect(pendingAccessPoint);
	}

	private void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void connect(AccessPointConnector.AccessPoint accessPoint) {
		Log.trace(accessPoint);

		// With network-specifier support, Wi-Fi must be on before connecting, so the user is
		// prompted and the attempt ends here.
		if (networkConnection.supportsNetworkSpecifier() && !networkConnection.isWifiEnabled()) {
			showEnableWifiDialog();
			return;
		}

		if (networkConnection.isAndroidQOrLater()) {
			if (!hasLocationPermission()) {
				// On Android Q or later without location permission, the access point is kept in
				// pendingAccessPoint and connect is retried from onLocationGranted; once permission is
				// held it is cleared.
				pendingAccessPoint = accessPoint;
				showLocationPermissionDialog();
				return;
			}
			pendingAccessPoint = null;
		}
		dismissCancelableSpinnerAsync();
		showSpinner(getString(R.string.connecting));
		// Both callbacks close the spinner through dismissCancelableSpinnerAsync, which posts the
		// dismissal to the UI thread.
		networkConnection.connect(accessPoint, new AccessPointConnector.ConnectionListener() {
			@Override
			public void onFailure() {
				Log.trace();
				dismissCancelableSpinnerAsync();
				// If the Wi-Fi configuration could not be updated, the user is asked to remove the
				// saved network for this SSID; confirming opens Wi-Fi settings through
				// onPositiveClick.
				if (networkConnection.isWifiUpdateFailed()) {
					showWifiSettingOverrideError(accessPoint.ssid);
				}
				else {
					showConnectFailedError();
				}
			}

			@Override
			public void onDeviceFound(final String serialNumber, final String host,
					final AccessPointConnector.SupportState supportState) {
				Log.trace(serialNumber, host);
				dismissCancelableSpinnerAsync();

				connectByDeviceType(serialNumber, host, supportState);
			}
		});
	}

	private void initViews() {
		findViewById(R.id.put_document).setOnClickListener(this::onPutButtonClicked);
		findViewById(R.id.get_document).setOnClickListener(this::onGetButtonClicked);
	}

	private void startDocImportFlow() {
		// An empty transfer-file list shows the no-item dialog instead of starting import.
		if(new TransferFileRepository().findAllSorted().size() < 1){
			showNoItemDialog();
		} else {
			if(getDPApplication().isConnected()){
				startActivity(new Intent(this, DocImportActivity.class));
			} else {
				startNextFlow(1);
			}
		}
	}

	private void startNextFlow(int flow) {
		Intent it;
		// Both branches open ConnectActivity with EXTRA_NEXT_FLOW; only a non-NFC device with a
		// saved serial searches instead. Example: flow 2 on an NFC device opens ConnectActivity
		// with EXTRA_NEXT_FLOW=2.
		if (!isNfcSupported()) {
			pairedDevice = AppPreferences.getSerialNumber(getApplicationContext());
			if (pairedDevice != null) {
				showSearchSpinner(getString(R.string.connecting));
				startDeviceSearch();
				nextFlow = flow;
				return;
			}
			it = new Intent(this, ConnectActivity.class);
		} else {
			it = new Intent(this, ConnectActivity.class);
		}
		it.putExtra("EXTRA_NEXT_FLOW", flow);
		startActivity(it);
	}

	private void startDocListFlow() {
		if (getDPApplication().isConnected()) {
			Intent it = new Intent(this, DocListActivity.class);
			startActivity(it);
		} else {
			startNextFlow(2);
		}
	}

	private void showNoItemDialog() {
		NoItemDialogFragment errDialog = NoItemDialogFragment.newInstance();
		errDialog.showInActivity(TopActivity.this, "DIALOG_ID_NO_ITEM");
	}

	private void onPutButtonClicked(View v) {
		startDocImportFlow();
	}

	private void onGetButtonClicked(View v) {
		startDocListFlow();
	}

	private void showStartupMessage() {
		StartupMessageDialogFragment dialog = StartupMessageDialogFragment.newInstance();
		if (StartupMessageDialogFragment.shouldShowStartupMessage(getApplicationContext())) {
			dialog.showInActivity(this, "DIALOG_ID_STARTUP_MESSAGE");
		}
	}

	@Override
	public void onPositiveClick(String tag) {
		switch (tag) {
		// Confirming the NFC error is handled here and not passed to the base class.
		case "DIALOG_ID_NFC_ERROR":
			break;
		case "DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR":
			openWifiSettings();
			break;
		default:
			super.onPositiveClick(tag);
			break;
		}
	}

	@Override
	public void onNegativeClick(String tag) {
		switch (tag) {
		// Cancelling the Wi-Fi override prompt is handled here and not passed to the base class.
		case "DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR":
			break;
		default:
			super.onNegativeClick(tag);
			break;
		}
	}

	private void showCancelableSpinner(String message) {
		//show dialog
		TimerProgressDialogFragment.newInstance(message, getString(R.string.cancel))
				.showInActivity(TopActivity.this, "DIALOG_ID_CANCELABLE_SPINNER_PROGRESS");
	}

	protected void dismissCancelableSpinnerAsync() {
		Log.trace();
		// Posting to the UI thread lets connection callbacks call this from any thread.
		runOnUiThread(this::dismissCancelableSpinner);
	}

	@Override
	public void onSearchSpinnerCancelled(String tag) {
		Log.trace();
		switch (tag) {
		case "DIALOG_ID_CANCELABLE_SPINNER_PROGRESS":
			// Cancelling the connection spinner releases the network request, ending the attempt.
			networkConnection.release();
			break;
		default:
			super.onSearchSpinnerCancelled(tag);
			break;
		}
	}

	protected void showSpinner(final String message) {
		Log.trace();
		runOnUiThread(() -> showCancelableSpinner(message));
	}

	private void showWifiSettingOverrideError(String ssid) {
		showMessageDialogAsync("DIALOG_ID_WIFI_SETTING_OVERRIDE_ERROR",
				getString(R.string.err_require_remove_wifi_setting, ssid),
					getString(R.string.to_wifi_setting),
					getString(R.string.cancel));
	}

	private void dismissCancelableSpinner() {
		Log.trace();
		// The spinner may already be gone, so a missing fragment is skipped.
		DialogFragment dialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("DIALOG_ID_CANCELABLE_SPINNER_PROGRESS");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void handleIntent(Intent intent) {
		Log.trace(intent);
		// A tag read during a search never starts a new connection; with network-specifier support
		// it releases the running request and clears the spinner.
		if (networkConnection.isSearching()) {
			if (networkConnection.supportsNetworkSpecifier()) {
				networkConnection.release();
				dismissCancelableSpinnerAsync();
			}
			return;
		}

		String tag = getSpinnerTag();
		// A tag is read only when no spinner is shown or the current one is the NFC error, so
		// tapping again after a failed read retries.
		if (tag == null || "DIALOG_ID_NFC_ERROR".equals(tag)) {
			String nfcUri = getString(R.string.nfc_uri);
			AccessPointConnector.AccessPoint accessPoint = networkConnection.readAccessPointFromNfc(intent, nfcUri);
			if (accessPoint == null) {
				showCancelableMessageDialogAsync("DIALOG_ID_NFC_ERROR", getString(R.string.err_failed_to_read_nfc), false);
				return;
			} else {
				// A good read removes any earlier NFC error dialog before connecting.
				dismissDialogAsync("DIALOG_ID_NFC_ERROR");
			}
			connect(accessPoint);
		}
	}
}
