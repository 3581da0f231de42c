/*
 * Discovers DNS-SD services of one type through Android's NsdManager and hands each found service,
 * once resolved to host and port, to a listener. start() registers a fresh discovery listener and
 * arms the result listener. Each onServiceFound starts a resolve with its own ResolveListenerImpl,
 * whose retries run on the background HandlerThread made in the constructor. stop() unregisters
 * discovery and disarms the listener, so calls go construct, start, stop, and start again if
 * needed.
 */
package jp.co.draratro.DigitalPaperAppForMobile.c.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;

import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * NSDのディスカバリクラス(NSDとはAndroid標準のノード探索Api)。<br>
 * サービスタイプを指定して、そのタイプのサービスを外部デバイス内から検索することができる。<br>
 * 一つの接続先を見つけると、サービスの詳細(ホスト・ポートなど接続に必要な情報)解析を行ってから{@link ServiceFoundListener#onFound}を通して通知する。
 */
public class NsdDiscoverer {

    static final private String TAG = NsdDiscoverer.class.getSimpleName();
    private final NsdManager nsdManager;
    private final String serviceType;
    /**
     * Started once in the constructor; every ResolveListenerImpl builds its Handler on this
     * thread's looper and posts its retries there.
     */
    private final HandlerThread handlerThread;
    /**
     * Fixed at construction; start() copies it into listener, so a later start() after stop()
     * reuses the same handler.
     */
    private final ServiceFoundListener foundListener;
    /**
     * Non-null only between start() and stop(); volatile so the value written there is seen by
     * resolve callbacks, which may run on a different thread than the caller.
     */
    private volatile ServiceFoundListener listener;
    /**
     * Kept so stop() can pass the same instance to stopServiceDiscovery; null before start() and
     * after stop().
     */
    private DiscoveryListenerImpl discoveryListener;

    /**
     * コンストラクタ
     *
     * @param context     アプリケーションコンテキスト
     * @param serviceType サービスタイプ
     * @param listener    発見時の結果ハンドラ
     */
    public NsdDiscoverer(Context context, String serviceType, ServiceFoundListener listener) {
        this.serviceType = serviceType;

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.foundListener = listener;
        // The thread is started here, before any ResolveListenerImpl exists, because
        // HandlerThread.getLooper() yields a looper only for a started thread.
        handlerThread = new HandlerThread("work");
        handlerThread.start();
    }

    private void resolve(NsdServiceInfo info) {
        Log.trace(info);

        // A new ResolveListenerImpl per service gives each resolve its own retry counter.
        nsdManager.resolveService(info, new ResolveListenerImpl(handlerThread));
    }

    public void start() {
        Log.trace();

        listener = foundListener;
        // A new object on every start, since NsdManager refuses a listener instance that is still
        // registered.
        discoveryListener = new DiscoveryListenerImpl();
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stop() {
        Log.trace();

        // Covers stop() before start() or stop() twice, where no listener is registered to remove.
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        discoveryListener = null;
        // Clearing the listener means resolutions that complete after stop() are dropped, since
        // onServiceResolved checks for null; start() sets it again.
        listener = null;
    }

    /**
     * NSD検索結果の通知受信インターフェース
     */
    public interface ServiceFoundListener {
        void onFound(NsdServiceInfo info);
    }

    /**
     * 探索結果通知の受信ハンドラ
     */
    private class DiscoveryListenerImpl implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.trace(serviceType, errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.trace(serviceType, errorCode);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.trace(serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.trace(serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.trace(serviceInfo);

            // Each found service is resolved at once; a service reported again is resolved again.
            resolve(serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // Lost services are only logged; the found listener gets no notice.
            Log.trace(serviceInfo);
        }
    }

    /**
     * サービス情報解析の結果ハンドラ
     */
    private class ResolveListenerImpl implements NsdManager.ResolveListener {

        private final HandlerThread handlerThread;
        private final Handler handler;

        /**
         * 解析リトライ回数
         */
        private int retryCount = 0;

        private ResolveListenerImpl(HandlerThread handlerThread) {
            this.handlerThread = handlerThread;
            handler = new Handler(this.handlerThread.getLooper());
        }

        private void retryResolve(NsdServiceInfo info) {
            try {
                // Runs on the handler thread, so the 300 ms pause holds only that thread; retries
                // of several services queue behind each other there.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            // Reuses this listener, so retryCount carries over to the next failure report.
            nsdManager.resolveService(info, this);
        }

        @Override
        public void onResolveFailed(final NsdServiceInfo serviceInfo, int errorCode) {
            Log.trace(serviceInfo, errorCode, retryCount);

            // Only FAILURE_ALREADY_ACTIVE is retried. Trace: failures seen with retryCount 0, 1
            // and 2 each post a retry; the failure seen with retryCount 3, or any other error
            // code, only logs a warning.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && retryCount < 3) {
                Log.warn(TAG, "Retry resolve. serviceName:" + serviceInfo.getServiceName() + " retryCount:" + retryCount);
                retryCount++;
                handler.post(() -> retryResolve(serviceInfo));
            } else {
                Log.warn(TAG, "Resolve failed. serviceName:" + serviceInfo.getServiceName() + " errorCode:" + errorCode);
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.trace(serviceInfo);

            // Read once into a local so a stop() between the check and the call cannot leave a
            // null to invoke.
            final ServiceFoundListener found = listener;
            if (found != null) {
                found.onFound(serviceInfo);
            }
        }
    }
}
