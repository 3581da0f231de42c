/*
 * Simulates everything outside the app that a connection needs in a Robolectric test: a
 * ReaderServer on local ports, Wi-Fi callbacks, and service-discovery results that point at
 * 127.0.0.1. Tests build one per test and close it afterwards so the server releases its ports.
 * The usual order is pairBeforehand, then the screen that starts searching, then wifiAvailable and
 * readerAnnounced, because those two only notify listeners the app has already registered with the
 * shadow system services. The static helpers waitFor, enterPin and latestDialogMessage poll the
 * main looper while the app's worker threads exchange data with the reader.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import standin.reader.ReaderServer;

/** Plays the host's part for connection tests: the reader, the Wi-Fi network and service discovery. */
public class ReaderHost implements AutoCloseable {
    /**
     * Robolectric's application for the running test; the shadows configured below are the ones
     * the app under test sees through this same object.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Public so tests can seed folders and documents on the reader and read back what the app
     * sent.
     */
    public final ReaderServer reader;

    public ReaderHost() throws Exception {
        // A new temporary directory each time, so one test's documents never appear in another's
        // reader.
        File data = Files.createTempDirectory("reader").toFile();
        // The ports come from the same integer resources the app reads, so both sides agree
        // without fixed numbers; the last argument is 64 << 20 = 67,108,864 bytes, and
        // DocImportTest's 65 << 20 reservation is sized to exceed it.
        reader = new ReaderServer(data, app.getResources().getInteger(R.integer.plain_port),
                app.getResources().getInteger(R.integer.tls_port), 64L << 20);
        // Granted on the shadow application, so any check the app makes for this permission
        // succeeds without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void close() {
        // Called from each test's @After; DocListActivityTest also closes the reader mid-test to
        // make a download fail.
        reader.close();
    }

    /** The phone has NFC (Robolectric's has none unless told). */
    public void nfc() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** Pairs this phone with the reader beforehand, as an earlier connection would have. */
    public void pairBeforehand() throws Exception {
        DigitalPaperService service = new DigitalPaperService(app, "127.0.0.1",
                app.getResources().getInteger(R.integer.plain_port), app.getResources().getInteger(R.integer.tls_port));
        service.setClientId(reader.getSerialNumber());
        // Success does nothing; any error or fatal error fails the test at once by throwing from
        // the callback.
        DigitalPaperService.Callback<Void> callback = new DigitalPaperService.Callback<Void>() {
            @Override public void onSuccess(Void data) { }
            @Override public void onError(ErrorResult result) { throw new AssertionError(result); }
            @Override public void onFatalError(ErrorResult result) { throw new AssertionError(result); }
        };
        // The same callback serves both steps; authentication uses the reader's own PIN, so no
        // dialog is involved.
        service.startPairing(callback);
        service.authenticate(reader.getPin(), callback);
    }

    /** The phone joins a Wi-Fi network: the reader's access point when ssid is given. */
    public void wifiAvailable(String ssid) {
        // With null the connection info is left as it is, and only the network-available callbacks
        // fire.
        if (ssid != null) {
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder()
                    .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
        }
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Iterates over a copy, so a callback that registers or unregisters while being notified
        // cannot cause a ConcurrentModificationException.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Service discovery finds the reader and resolves it to this machine. */
    public void readerAnnounced() throws Exception {
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("reader");
        // The type must equal the one the app passed to discovery, or getDiscoveryListeners
        // returns no listener and nothing is announced.
        found.setServiceType(app.getString(R.string.service_type));
        // Only listeners already registered are told, so this must run after the screen has begun
        // searching.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(app.getString(R.string.service_type))) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("reader");
        // The resolved entry points at the loopback address and the plain port, where the
        // ReaderServer listens.
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(app.getResources().getInteger(R.integer.plain_port));
        // Only resolve requests registered for the found service are answered; if the app has not
        // asked to resolve it, this loop does nothing.
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    /** Types the PIN into the PIN dialog once it shows, and presses OK. */
    public static void enterPin(String pin) {
        // The dialog appears only once the app's thread has reached the reader, so this polls
        // until it is showing and holds the pin field.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pin) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before returning to the test.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the reader. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20,000 ms wall-clock deadline.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked before each round: a condition already true returns without idling, and one
            // still false after 20 s fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs results that background threads have posted to the main thread; the 20
            // ms sleep gives those threads time, so a wait lasts at most about 1,000 rounds.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than ending the wait silently.
                throw new AssertionError(e);
            }
        }
    }

    public static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet; callers compare with equals on the
        // expected text, so null never matches.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
