/*
 * Joins a device's Wi-Fi access point, whose SSID and password come from an NFC tag or the caller,
 * then finds the device by multicast DNS service discovery and asks it for its API version and
 * serial number over HTTP. connect starts an attempt: on Android 10 and later a NetworkRequest
 * with a WifiNetworkSpecifier asks the system to join the access point, while older releases add
 * or update the saved Wi-Fi configuration, enable it, and let a broadcast receiver carry the steps
 * as Wi-Fi turns on and connects. Once the right network is up the process is bound to it,
 * NsdDiscoverer searches for the service, and a timer restarts the attempt with a doubling wait if
 * nothing is found. Results go to one ConnectionListener, and restoreWifiState puts back the Wi-Fi
 * state captured on the legacy path. System callbacks, the receiver, the timer thread and the
 * caller all share state through plain fields, with only the receiver and request registration
 * helpers synchronized.
 */
package jp.co.draratro.DigitalPaperAppForMobile.c.discovery;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetApiVersionCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetRegisterSerialNumberCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetApiVersionResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetRegisterSerialNumberResponse;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class AccessPointConnector {
    private static final String logTag = AccessPointConnector.class.getSimpleName();
    private final Application application;

    /**
     * serviceName is the service name handed to each NsdDiscoverer; port is the HTTP port used for
     * every ServerConfig built from a found or given host.
     */
    private final String serviceName;
    private final int port;

    /**
     * Set by connect and cleared by release; notifyFailure and notifyDeviceFound do their receiver
     * and network cleanup only while it is non-null.
     */
    private ConnectionListener listener;
    /**
     * multicastDnsClient and timeoutTimer exist only while a search runs, and stopMulticastDns
     * stops and nulls both. serviceCallback is stored by the search methods before the bind so the
     * callbacks that create NsdDiscoverer can pass it on.
     */
    private NsdDiscoverer multicastDnsClient;
    private NsdDiscoverer.ServiceFoundListener serviceCallback;

    /**
     * Target of the current attempt; both notify methods null it, which makes
     * WifiNetworkCallback.onAvailable return early and keeps the timeout timer from being
     * scheduled.
     */
    private AccessPoint accessPoint;
    private final NfcAdapter nfcAdapter;
    private final WifiStateReceiver wifiStateReceiver;

    /**
     * Snapshot taken by startDiscovery on the legacy path the first time needsRestore is false;
     * restoreWifi reads it and resets all four fields.
     */
    private NetworkInfo previousNetworkInfo;
    private WifiInfo previousWifiInfo;
    private boolean needsRestore;
    private boolean wasWifiEnabled;

    /**
     * searching is true from connect until a result, a failure or restoreWifiState.
     * receiverRegistered and networkRequested keep the register and request calls from running
     * twice.
     */
    private boolean searching;
    private boolean receiverRegistered;
    private boolean networkRequested = false;
    private WifiNetworkCallback networkCallback;

    /**
     * Network id from addOrUpdateConfiguration, -1 when adding failed; the receiver compares every
     * CONNECTED event with it. connectStarted blocks a second search until stopMulticastDns clears
     * it.
     */
    private int targetNetworkId = -1;
    private boolean connectStarted = false;
    /**
     * Set when the password of an existing saved configuration could not be updated; the old
     * network id is still enabled, and the flag is cleared once that network connects.
     */
    private boolean wifiUpdateFailed = false;
    private Timer timeoutTimer;
    /**
     * Wait before an mDNS search is abandoned and restarted; connect resets it to 5000 and each
     * timeout doubles it up to 80000.
     */
    private long timeoutMillis = 5000;

    /**
     * Support means the device reported API version 1.3 or later, NotSupport an older version (or,
     * in checkApiVersion, a non-200 reply), and Unknown that the version call threw an
     * ApiException.
     */
    public enum SupportState {
        Support,
        NotSupport,
        Unknown
    }

    /**
     * nfcAdapter is null on a device without NFC, so every NFC method checks it; the receiver is
     * created once and registered only during legacy-path attempts.
     */
    public AccessPointConnector(Application application, String serviceName, int port) {
        this.application = application;

        this.serviceName = serviceName;
        this.port = port;

        this.nfcAdapter = NfcAdapter.getDefaultAdapter(application);
        this.wifiStateReceiver = new WifiStateReceiver();
    }

    /**
     * True when the device has an NFC adapter at all, whether or not NFC is switched on.
     */
    public static boolean isNfcSupported(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null;
    }

    /**
     * Accepts NDEF and plain tag discoveries; a TECH_DISCOVERED intent returns false even though
     * foreground dispatch also listens for it.
     */
    public static boolean isNfcTagIntent(Intent intent) {
        Log.trace(intent.getAction());
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
    }

    /**
     * Uses only the first NDEF message: a text record ('T') gives the SSID and password, and a URI
     * record ('U') must equal appUrl. Returns null unless both matched; with several records of
     * one kind the last one decides.
     */
    public AccessPoint readAccessPointFromNfc(Intent intent, String appUrl) {
        Log.trace();
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null || rawMessages.length <= 0) {
            Log.info(logTag, "NFC read failed.");
            return null;
        }

        AccessPoint ap = null;
        NdefMessage message = (NdefMessage) rawMessages[0];
        NdefRecord[] records = message.getRecords();

        boolean appUrlFound = false;
        for (NdefRecord record : records) {
            byte[] recordType = record.getType();
            if (recordType[0] == 'T') {
                // Skips the first three payload bytes before the text; passing the full length is
                // allowed because ByteArrayInputStream caps its end at the array length.
                ByteArrayInputStream in = new ByteArrayInputStream(record.getPayload(), 3, record.getPayload().length);
                StringBuilder sb = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();

                int get;
                // Collects bytes up to the first zero byte, or the end where read returns -1, as
                // the SSID; the second loop goes on after that zero byte for the password.
                // Example: bytes 'a','b',0,'x','y' give ssid "ab" and password "xy"; with no zero
                // byte the password is empty.
                do {
                    get = in.read();
                    if (get > 0) {
                        sb.append(new String(new byte[]{(byte) get}, StandardCharsets.UTF_8));
                    }
                }
                while (get > 0);
                do {
                    get = in.read();
                    if (get > 0) {
                        sb2.append(new String(new byte[]{(byte) get}, StandardCharsets.UTF_8));
                    }
                }
                while (get > 0);

                ap = new AccessPoint(sb.toString(), sb2.toString());
                Log.info(logTag, "NFC read success. ap" + ap);
            } else if (recordType[0] == 'U') {
                // Skips the one-byte prefix at the start of a URI payload and compares the rest,
                // read up to a zero byte, with appUrl exactly.
                ByteArrayInputStream in = new ByteArrayInputStream(record.getPayload(), 1, record.getPayload().length);
                StringBuilder sb = new StringBuilder();
                int get;
                do {
                    get = in.read();
                    if (get > 0) {
                        sb.append(new String(new byte[]{(byte) get}, StandardCharsets.UTF_8));
                    }
                }
                while (get > 0);
                appUrlFound = appUrl.equals(sb.toString());
            }
        }
        if (appUrlFound && ap != null) {
            return ap;
        }
        Log.info(logTag, "NFC read failed.");
        return null;
    }

    /**
     * Sends NFC tag intents to this activity while it is in front; SINGLE_TOP delivers them to the
     * running instance instead of starting a new one. Pair it with disableNfcForegroundDispatch
     * when the activity pauses.
     */
    public void enableNfcForegroundDispatch(Activity activity) {
        if (nfcAdapter != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                    new Intent(application, activity.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter[] intentFilters = new IntentFilter[3];
            intentFilters[0] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            intentFilters[1] = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            intentFilters[2] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, null);
        }
    }

    public void disableNfcForegroundDispatch(Activity activity) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Results arrive later on the listener, from system callbacks, the broadcast receiver or the
     * timer thread; the first mDNS timeout is reset to 5000 ms for every attempt.
     */
    public void connect(AccessPoint ap, ConnectionListener listener) {
        Log.trace(ap);
        this.searching = true;
        this.listener = listener;
        this.accessPoint = ap;
        this.timeoutMillis = 5000;

        startDiscovery();
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Reports whether the last addOrUpdateConfiguration could not change the saved password; only
     * the legacy path sets it.
     */
    public boolean isWifiUpdateFailed() {
        return wifiUpdateFailed;
    }

    /**
     * notifyFailure still calls onFailure on the current listener, if any, before the listener is
     * dropped, so later callbacks reach no one.
     */
    public void release () {
        notifyFailure();
        listener = null;
    }

    /**
     * Returns the first saved configuration whose SSID equals ssid exactly; callers pass the
     * quoted form in which saved SSIDs are stored. Returns null when nothing matches or the list
     * is null.
     */
    private WifiConfiguration findConfiguration(final WifiManager wifiManager, final String ssid) {
        Log.trace(wifiManager, ssid);
        List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();
        if (configuredWifiList != null) {
            for (WifiConfiguration config : configuredWifiList) {
                if (ssid.equals(config.SSID)) {
                    Log.info(logTag, ssid + " is found.");
                    return config;
                }
            }
        }
        Log.info(logTag, ssid + " is not found.");
        return null;
    }

    /**
     * Listens for Wi-Fi on/off and connection changes, which drive the legacy path after
     * startDiscovery returns early.
     */
    private synchronized void registerWifiReceiver() {
        if (receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            application.registerReceiver(wifiStateReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private synchronized void unregisterWifiReceiver() {
        if (receiverRegistered) {
            application.unregisterReceiver(wifiStateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Files only one request at a time; to replace a request, releaseNetworkRequest has to run
     * first.
     */
    private synchronized void requestNetwork(NetworkRequest request) {
        if (networkRequested == false) {
            networkRequested = true;
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            networkCallback = new WifiNetworkCallback();
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    /**
     * Unregisters the callback from the last requestNetwork and clears the flag that onUnavailable
     * checks.
     */
    public void releaseNetworkRequest() {
        if (networkRequested) {
            networkRequested = false;
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Ends searching and undoes the legacy-path Wi-Fi changes; returns false only when no
     * WifiManager is available.
     */
    public boolean restoreWifiState() {
        Log.trace();
        this.searching = false;
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Restore WiFi state.
            restoreWifi(wifiManager);
            return true;
        }
        return false;
    }

    /**
     * Acts only when startDiscovery took a snapshot. If Wi-Fi was off before, it is switched off
     * again; otherwise the saved configuration of the previous SSID is enabled. Either way the
     * snapshot is cleared so the next attempt takes a new one.
     */
    private void restoreWifi(final WifiManager wifiManager) {
        Log.error(logTag, "Restore Status : " + needsRestore + "/" + previousNetworkInfo + " / " + wasWifiEnabled + " / " + previousWifiInfo);

        if (needsRestore) {

            if (!wasWifiEnabled) {
                wifiManager.setWifiEnabled(false);
            } else if (previousNetworkInfo != null
                    && previousWifiInfo != null) {
                // Restore Wi-Fi info.
                Log.error(logTag, "Restore Target SSID : " + previousWifiInfo.getSSID());
                // getSSID returns a UTF-8 name in quotes, the same form findConfiguration compares
                // against.
                WifiConfiguration configuration = findConfiguration(wifiManager, previousWifiInfo.getSSID());
                if (configuration != null) {
                    wifiManager.enableNetwork(configuration.networkId, true);
                    Log.error(logTag, "SSID request : " + configuration.SSID);
                }
            }

            this.needsRestore = false;
            this.previousNetworkInfo = null;
            this.wasWifiEnabled = false;
            this.previousWifiInfo = null;
        }
    }

    /**
     * Also clears connectStarted so a new search may start; the network request and the process
     * binding stay as they are.
     */
    public void stopMulticastDns() {
        Log.trace();
        connectStarted = false;
        if (multicastDnsClient != null) {
            multicastDnsClient.stop();
            multicastDnsClient = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * The network request and receiver are released only while a listener is set, and before
     * onFailure is called.
     */
    private void notifyFailure() {
        Log.trace();
        stopMulticastDns();
        this.searching = false;
        if (listener != null) {
            releaseNetworkRequest();
            unregisterWifiReceiver();
            listener.onFailure();
        }
        this.accessPoint = null;
    }

    /**
     * Unlike notifyFailure, it leaves the network request and the process binding in place; only
     * the receiver is removed before onDeviceFound.
     */
    private void notifyDeviceFound(String sn, String host, SupportState supportState) {
        Log.trace();
        this.searching = false;
        if (listener != null) {
            unregisterWifiReceiver();
            listener.onDeviceFound(sn, host, supportState);
        }
        this.accessPoint = null;
    }

    public boolean isSearching() {
        return this.searching;
    }

    /**
     * WifiInfo.getSSID returns the name in quotes, so the plain SSID is wrapped first; ssid abc is
     * compared with "\"abc\"".
     */
    private boolean isConnectedTo(final WifiManager wifiManager, final AccessPoint ap) {
        Log.trace(wifiManager, ap);
        String ssid = "\"" + ap.ssid + "\"";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getSSID().equals(ssid)) {
            Log.info(logTag, "Already Connected to " + ssid);
            return true;
        }
        Log.info(logTag, "Now connected SSID is " + (info != null ? info.getSSID() : "null"));
        return false;
    }

    /**
     * enableNetwork with true disables the other saved networks so the device moves to this one;
     * success shows up later as a CONNECTED broadcast whose network id equals targetNetworkId.
     */
    private void connectToAccessPoint(final WifiManager wifiManager,
                                      final AccessPoint ap) {
        Log.trace(wifiManager, ap);

        // Create or update Wi-Fi SSID information.
        targetNetworkId = addOrUpdateConfiguration(wifiManager, ap);

        if (targetNetworkId == -1) {
            Log.debug(logTag, "Can not add wifi credential...");
            return;
        }

        wifiManager.enableNetwork(targetNetworkId, true);
    }

    /**
     * Returns the id to enable, or -1 when a new configuration could not be added. SSID and key
     * are both wrapped in quotes, the WifiConfiguration form for a text SSID and an ASCII
     * passphrase.
     */
    private int addOrUpdateConfiguration(final WifiManager wifiManager, final AccessPoint ap) {
        Log.trace(wifiManager, ap);
        String ssid = "\"" + ap.ssid + "\"";
        WifiConfiguration config = findConfiguration(wifiManager, ssid);

        wifiUpdateFailed = false;
        if (config != null) {
            // Update Wi-Fi SSID information.
            Log.info(logTag, "WiFiConfig was already registered. networkId:" + config.networkId);
            config.preSharedKey = "\"" + ap.password + "\"";
            int updatedNetworkId = wifiManager.updateNetwork(config);
            // updateNetwork returns -1 when the change is refused; the flag lets callers report
            // this through isWifiUpdateFailed.
            if (updatedNetworkId == -1) {
                Log.info(logTag, "WiFi Password update is failed.");
                wifiUpdateFailed = true;

                // NetworkId is enabled, if update was failed.
                updatedNetworkId = config.networkId;
            }
            return updatedNetworkId;
        }

        // Create WifiConfiguration.
        final WifiConfiguration newConfig = new WifiConfiguration();
        newConfig.SSID = ssid;
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        newConfig.preSharedKey = "\"" + ap.password + "\"";

        final int newNetworkId = wifiManager.addNetwork(newConfig);
        Log.info(logTag, "Create WiFiConfig. newNetworkId:" + newNetworkId);

        return newNetworkId;
    }

    /**
     * Runs one step of an attempt. The timeout timer and the SocketException retry call it again;
     * on the legacy path each early return leaves the next step to WifiStateReceiver.
     */
    private void startDiscovery() {
        final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without either manager nothing can proceed, so the attempt fails at once.
        if (wifiManager == null || connectivityManager == null) {
            Log.info(logTag, "WifiManager:" + wifiManager + " ConnectivityManager:" + connectivityManager);
            notifyFailure();
            return;
        }

        // False when a search was already running or the request could not be filed; it is only
        // logged.
        boolean multicastDnsStarted = false;
        // Android 10 and later take the specifier path below; older releases work with saved
        // configurations directly.
        if (supportsNetworkSpecifier() == false) {
            registerWifiReceiver();

            // The state before the first step of an attempt, for restoreWifiState to go back to.
            if (!needsRestore) {
                needsRestore = true;
                wasWifiEnabled = wifiManager.isWifiEnabled();
                previousWifiInfo = wifiManager.getConnectionInfo();
                previousNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            // Switching Wi-Fi on returns at once; the WIFI_STATE_ENABLED broadcast continues with
            // connectToAccessPoint.
            if (wifiManager.isWifiEnabled() == false) {
                Log.info(logTag, "Waiting Wi-Fi Enabled.");
                wifiManager.setWifiEnabled(true);
                return;
            }
            // Already on the access point, so the search starts here instead of from the
            // receiver's CONNECTED step.
            if (isConnectedTo(wifiManager, accessPoint) == false) {
                Log.info(logTag, "Waiting connect to DP.");
                connectToAccessPoint(wifiManager, accessPoint);
                return;
            }
            Log.info(logTag, "Waiting Multicast DNS Search.");
            multicastDnsStarted = searchWithDefaultNetwork(new MdnsServiceHandler());
            Log.info(logTag, "startMulticastDnsSearch:" + multicastDnsStarted);
        } else {
            Log.info(logTag, "Waiting Multicast DNS Search.");
            multicastDnsStarted = searchWithSpecifier(new MdnsServiceHandler());
            Log.info(logTag, "startMulticastDnsSearchBySpecifier:" + multicastDnsStarted);
        }
    }

    /**
     * Stops the search and timer first, so the timeout cannot restart discovery during the HTTP
     * calls, then reads the API version and serial number from the found host.
     */
    private class MdnsServiceHandler implements NsdDiscoverer.ServiceFoundListener {
        @Override
        public void onFound(NsdServiceInfo serviceInfo) {
            Log.trace(serviceInfo);
            stopMulticastDns();

            try {
                String host = serviceInfo.getHost().toString().replace("/", "");
                ServerConfig serverConfig = new ServerConfig(host, port, -1);

                GetApiVersionResponse v = new GetApiVersionCall(application, serverConfig).executeChecked();
                // Version 1.3 or later counts as Support; "1.2" gives NotSupport.
                SupportState state = isVersionAtLeast("1.3", v.value) ? SupportState.Support : SupportState.NotSupport;

                GetRegisterSerialNumberResponse registerResp =
                        new GetRegisterSerialNumberCall(application, serverConfig).executeChecked();

                notifyDeviceFound(registerResp.value, host, state);

            } catch (ApiException ex) {
                Log.info(logTag, "Error on getting DP info.", ex);

                // A socket error starts a fresh step, which is allowed because stopMulticastDns
                // already cleared connectStarted; any other API error ends the attempt.
                if (ex.cause instanceof SocketException) {
                    startDiscovery();
                } else {
                    notifyFailure();
                }
            }
        }
    }

    // ***************************************************************************************************
    // * Inner
    // ***************************************************************************************************

    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each broadcast while registered and advances the legacy path
         * one step.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.trace(context, intent);
            final WifiManager wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (wifiManager == null || connectivityManager == null) {
                Log.info(logTag, "WifiManager:" + wifiManager + " ConnectivityManager:" + connectivityManager);
                notifyFailure();
                return;
            }

            final String action = intent.getAction();
            Log.info(logTag, "received action :" + action);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }

                NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                Log.info(logTag, "[NETWORK CHANGE] CONNECTED NetworkInfo:" + networkInfo + " state:" + state);
                // Only fully connected events matter; connecting and disconnecting states are
                // ignored.
                if (state != NetworkInfo.DetailedState.CONNECTED) {
                    return;
                }
                WifiInfo info = wifiManager.getConnectionInfo();
                Log.info(logTag, "[NETWORK CHANGE] CONNECTED targetNetworkId:" + targetNetworkId + " connectedNetworkId:" + info);

                if (info == null) {
                    Log.info(logTag, "[NETWORK CHANGE] CONNECTED no wifi info");
                    return;
                }

                // A matching id means the access point itself connected. A repeated CONNECTED
                // broadcast starts no second search, since searchWithDefaultNetwork returns false
                // while connectStarted is set.
                if (info.getNetworkId() == targetNetworkId) {
                    Log.info(logTag, "[NETWORK CHANGE] CONNECTED WiFi connecting success. wifiInfo:" + info);

                    wifiUpdateFailed = false;
                    boolean multicastDnsStarted = searchWithDefaultNetwork(new MdnsServiceHandler());
                    Log.info(logTag, "startMulticastDnsSearch:" + multicastDnsStarted);
                } else {
                    Log.info(logTag, "[NETWORK CHANGE] CONNECTED WiFi connecting failed. wifiInfo:" + info);
                    // Connected to another network; retry connecting to the access point.
                    connectToAccessPoint(wifiManager, accessPoint);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                Log.info(logTag, "[WIFI STATE CHANGE] state:" + state);

                // Wi-Fi came on, which resumes where startDiscovery stopped after calling
                // setWifiEnabled(true).
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    connectToAccessPoint(wifiManager, accessPoint);
                }
            }
        }
    }

    /**
     * Callback for the specifier request from bindProcessToWifiBySpecifier; it is unregistered
     * only through releaseNetworkRequest.
     */
    private class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Log.trace(network);
            super.onAvailable(network);

            final ConnectivityManager connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.info(logTag, "NetworkCallback.onAvailable failed. ConnectionManager is null");
                return;
            }
            final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.info(logTag, "NetworkCallback.onAvailable failed. wifiManager is null");
                return;
            }

            if (accessPoint == null) {
                return;
            }
            Log.info(logTag, "accessPoint:" + accessPoint);
            if (isConnectedTo(wifiManager, accessPoint)) {
                // Binding makes the process's sockets, including the mDNS search and the HTTP
                // calls, use this network.
                boolean bindResult = connectivityManager.bindProcessToNetwork(network);
                if (bindResult) {
                    Log.trace(bindResult);
                    multicastDnsClient = new NsdDiscoverer(application, serviceName, serviceCallback);
                    multicastDnsClient.start();
                    if (accessPoint != null) {
                        timeoutTimer = new Timer();
                        // On timeout the search restarts with a doubled wait: after successive
                        // timeouts the delay goes 5000, 10000, 20000, 40000, 80000 ms and stays at
                        // 80000.
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.info(logTag, "MulticastDNS was timeout.");
                                stopMulticastDns();
                                startDiscovery();
                                timeoutMillis += timeoutMillis;
                                if (timeoutMillis > 80000) {
                                    timeoutMillis = 80000;
                                }
                            }
                        }, timeoutMillis);
                    }
                }
            } else {
                Log.info(logTag, "NetworkCallback.onAvailable failed. Not connected DP");
            }
        }

        @Override
        public void onLost(Network network) {
            Log.trace(network);
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            Log.trace();
            super.onUnavailable();
            // Reported when the request cannot be met; ignored once the request has been released.
            if (networkRequested) {
                notifyFailure();
            }
        }
    }

    /**
     * Requests any Wi-Fi network. A true result means only that the request was filed; the bind,
     * the discovery start and any failure happen later in the callback.
     */
    private boolean bindProcessToWifi() {
        Log.trace();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.info(logTag, "changeProcessDefaultNetwork failed. ConnectionManager is null");
            return false;
        }

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        final NetworkRequest request = builder.build();

        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.trace();
                super.onAvailable(network);
                boolean bindResult = connectivityManager.bindProcessToNetwork(network);
                if (bindResult) {
                    // The callback is dropped after one successful bind, so later onLost events no
                    // longer call notifyFailure.
                    connectivityManager.unregisterNetworkCallback(this);

                    multicastDnsClient = new NsdDiscoverer(application, serviceName, serviceCallback);
                    multicastDnsClient.start();
                    if (accessPoint != null) {
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.info(logTag, "MulticastDNS was timeout.");
                                stopMulticastDns();
                                startDiscovery();
                                // Same back-off as in WifiNetworkCallback, sharing timeoutMillis.
                                timeoutMillis += timeoutMillis;
                                if (timeoutMillis > 80000) {
                                    timeoutMillis = 80000;
                                }
                            }
                        }, timeoutMillis);
                    }
                } else {
                    notifyFailure();
                }
            }

            @Override
            public void onLost(Network network) {
                Log.trace();
                super.onLost(network);
                // Losing Wi-Fi before a successful bind fails the attempt.
                notifyFailure();
            }
        });
        Log.info(logTag, "changeProcessDefaultNetwork success.");
        return true;
    }

    /**
     * Builds a request for the access point's SSID and WPA2 passphrase and files it; the system
     * then joins that network and WifiNetworkCallback continues. Returns false when a manager or
     * the access point is missing.
     */
    private boolean bindProcessToWifiBySpecifier() {
        Log.trace();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.info(logTag, "changeProcessDefaultNetworkBySpecifier failed. ConnectionManager is null");
            return false;
        }

        final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.info(logTag, "NetworkCallback.onAvailable failed. wifiManager is null");
            return false;
        }

        if (accessPoint == null) {
            Log.info(logTag, "changeProcessDefaultNetworkBySpecifier failed. accessPoint is null");
            return false;
        }

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        final WifiNetworkSpecifier.Builder specBuilder = new WifiNetworkSpecifier.Builder();
        specBuilder.setSsid(accessPoint.ssid);
        specBuilder.setWpa2Passphrase(accessPoint.password);
        builder.setNetworkSpecifier(specBuilder.build());
        final NetworkRequest request = builder.build();

        // requestNetwork ignores calls while a request is outstanding, so the previous one is
        // released first.
        releaseNetworkRequest();
        requestNetwork(request);

        Log.info(logTag, "changeProcessDefaultNetworkBySpecifier  success.");
        return true;
    }

    /**
     * True from API 29 (Android 10), the first release above P; supportsNetworkSpecifier uses the
     * same test.
     */
    public boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public boolean supportsNetworkSpecifier() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Returns false without doing anything while connectStarted is set, and fails the attempt when
     * the request cannot be filed.
     */
    public boolean searchWithDefaultNetwork(NsdDiscoverer.ServiceFoundListener serviceCallback) {
        Log.trace(serviceCallback);
        if (connectStarted) {
            return false;
        }
        connectStarted = true;
        this.serviceCallback = serviceCallback;

        boolean result = bindProcessToWifi();
        Log.info(logTag, "changeProcessDefaultNetwork:" + result);
        if (result == false) {
            Log.info(logTag, "Changing DefaultNetwork failed.");
            notifyFailure();
            return false;
        }
        return true;
    }

    /**
     * Same guard as searchWithDefaultNetwork, but the network is requested by SSID and passphrase.
     */
    public boolean searchWithSpecifier(NsdDiscoverer.ServiceFoundListener serviceCallback) {
        Log.trace(serviceCallback);
        if (connectStarted) {
            return false;
        }
        connectStarted = true;
        this.serviceCallback = serviceCallback;

        boolean result = bindProcessToWifiBySpecifier();
        Log.info(logTag, "changeProcessDefaultNetworkBySpecifier:" + result);
        if (result == false) {
            Log.info(logTag, "Changing DefaultNetwork BySpecifier failed.");
            notifyFailure();
            return false;
        }

        return true;
    }

    /**
     * Support needs HTTP 200 and version 1.3 or later, any other reply is NotSupport, and an
     * ApiException gives Unknown.
     */
    public SupportState checkApiVersion(String host) {
        Log.trace(host);
        ServerConfig serverConfig = new ServerConfig(host, port, -1);
        try {
            GetApiVersionResponse v = new GetApiVersionCall(application, serverConfig).executeChecked();
            if (v.httpStatusCode == HttpURLConnection.HTTP_OK && isVersionAtLeast("1.3", v.value)) {
                return SupportState.Support;
            } else {
                return SupportState.NotSupport;
            }
        } catch (ApiException ex) {
            return SupportState.Unknown;
        }
    }

    /**
     * Returns null, after logging, when the call throws ApiException.
     */
    public GetRegisterSerialNumberResponse fetchSerialNumber(String host) {
        Log.trace(host);
        ServerConfig serverConfig = new ServerConfig(host, port, -1);
        try {
            return new GetRegisterSerialNumberCall(application, serverConfig).executeChecked();
        } catch (ApiException exception) {
            Log.info(logTag, "No response returned or error. host:" + host + " exception:" + exception.getMessage(), exception);
        }
        return null;
    }

    /**
     * Returns true when version is at or above targetVersion, compared
     * number by number. ("1.3", "1.10") gives true since 3 < 10; ("1.3", "1.3") and ("1.3",
     * "1.3.1") give true; ("1.3.1", "1.3") and ("1.3", "1.2.9") give false. A non-numeric segment
     * makes Integer.parseInt throw NumberFormatException.
     */
    public boolean isVersionAtLeast(String targetVersion, String version) {
        String[] targetSegments = targetVersion.split(Pattern.quote("."));
        String[] versionSegments = version.split(Pattern.quote("."));
        // Compares only the segments both strings have; the first difference decides.
        for (int i = 0, n = Math.min(targetSegments.length, versionSegments.length); i < n; i++) {
            int targetNum = Integer.parseInt(targetSegments[i]);
            int versionNum = Integer.parseInt(versionSegments[i]);
            if (targetNum < versionNum) {
                return true;
            } else if (targetNum > versionNum) {
                return false;
            }
        }
        // All shared segments were equal, so the version wins if it has at least as many segments:
        // ("1.3", "1.3.0") is true and ("1.3.0", "1.3") is false.
        return targetSegments.length <= versionSegments.length;
    }

    // ***************************************************************************************************
    // * Class/Interface
    // ***************************************************************************************************

    public interface ConnectionListener {
        void onFailure();

        /**
         * sn is the serial number value the device returned, and host its address without the
         * leading slash.
         */
        void onDeviceFound(String sn, String host, SupportState supportState);
    }

    public static class AccessPoint {
        public final String ssid;
        public final String password;

        public AccessPoint(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        /**
         * Prints only the SSID, so log lines that include an AccessPoint show no password.
         */
        public String toString() {
            return "AccessPoint{" + ssid + "}";
        }
    }
}
