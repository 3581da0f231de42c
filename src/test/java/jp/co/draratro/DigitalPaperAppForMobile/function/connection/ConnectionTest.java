package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.enterPin;
import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.latestDialogMessage;
import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyStore;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.function.document.DocListActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private ReaderHost host;
    private DPApplication app;

    @Before
    public void setUp() throws Exception {
        host = new ReaderHost();
        app = (DPApplication) host.app;
        AppPreferences.setAgreeEula(app, true);
        AppPreferences.setStartupMessageStopTimestamp(app, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** TopActivity's get button, as a user presses it. */
    private Intent pressGet(TopActivity top) {
        top.findViewById(R.id.get_document).performClick();
        return shadowOf(top).getNextStartedActivity();
    }

    private static void assertOpensDocList(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DocListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent tag(NdefRecord... records) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(records)});
    }

    @Test
    public void nfcTagJoinsTheReadersWifiAndPairsWithThePin() throws Exception {
        host.nfc();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class, pressGet(top)).setup();
        NdefRecord wifi = NdefRecord.createTextRecord("en", "DPT-123\u0000secret");

        connect.newIntent(tag(wifi));
        waitFor(() -> app.getString(R.string.err_failed_to_read_nfc).equals(latestDialogMessage()));

        connect.newIntent(tag(wifi, NdefRecord.createUri(app.getString(R.string.nfc_uri))));
        host.wifiAvailable("DPT-123");
        host.readerAnnounced();
        enterPin(host.reader.getPin());
        assertOpensDocList(connect.get());
        assertTrue(app.isConnected());
        assertTrue(connect.get().isFinishing());
    }

    @Test
    public void deviceListShowsFoundReadersAndTappingOneConnectsAndKeepsItAsDefault() throws Exception {
        host.pairBeforehand();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, pressGet(top)).setup().get();
        host.wifiAvailable(null);
        host.readerAnnounced();
        ListView list = connect.findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter() instanceof DeviceListAdapter);
        assertEquals(host.reader.getSerialNumber(), ((DeviceListAdapter.Item) list.getAdapter().getItem(0)).title);

        ((Switch) connect.findViewById(R.id.use_constantly_digital_paper_switch)).setChecked(true);
        list.performItemClick(null, 0, 0);
        assertOpensDocList(connect);
        assertTrue(app.isConnected());
        assertEquals(host.reader.getSerialNumber(), AppPreferences.getSerialNumber(app));
    }

    @Test
    public void defaultReaderIsSearchedAndLoggedInWithoutAPin() throws Exception {
        host.pairBeforehand();
        AppPreferences.setSerialNumber(app, host.reader.getSerialNumber());
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.get_document).performClick();
        host.wifiAvailable(null);
        host.readerAnnounced();
        assertOpensDocList(top);
        assertTrue(app.isConnected());
        assertFalse(top.isFinishing());

        // Going back to the top screen drops the connection and turns the reader's access point off.
        app.launchTopActivity();
        waitFor(() -> !app.isConnected() && !host.reader.isApModeOn());
    }

    @Test
    public void wrongPinShowsAnErrorAndPairingStartsOver() throws Exception {
        host.nfc();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, pressGet(top)).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        connect.findViewById(R.id.search_on_network).performClick();
        Intent list = shadowOf(connect).getNextStartedActivity();
        assertTrue(connect.isFinishing());
        ConnectNWActivity network = Robolectric.buildActivity(ConnectNWActivity.class, list).setup().get();
        host.wifiAvailable(null);
        host.readerAnnounced();
        ListView devices = network.findViewById(R.id.device_list);
        waitFor(() -> devices.getAdapter() instanceof DeviceListAdapter);
        devices.performItemClick(null, 0, 0);

        String wrong = host.reader.getPin().equals("0000") ? "1111" : "0000";
        enterPin(wrong);
        waitFor(() -> app.getString(R.string.err_wrong_pin).equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterPin(host.reader.getPin());
        assertOpensDocList(network);
        assertTrue(app.isConnected());
    }

    @Test
    public void refusedPairingIsForgottenAndReported() throws Exception {
        // The stored certificate is not the reader's, as after the reader was reset.
        ClientKeyStore.saveBytes(app, "x", new byte[]{1});
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String serial = host.reader.getSerialNumber();
        ClientKeyStore.saveBytes(app, serial, keyStore.getCertificate(app.getPackageName()).getEncoded());
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();

        connect.connectByDeviceType(serial, "127.0.0.1", jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector.SupportState.Support);
        waitFor(() -> app.getString(R.string.err_pairing_refused).equals(latestDialogMessage()));
        assertFalse(app.isConnected());
        assertEquals(null, ClientKeyStore.loadBytes(app, serial));
    }
}
