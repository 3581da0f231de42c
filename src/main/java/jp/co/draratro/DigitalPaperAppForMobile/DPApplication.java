/*
 * Holds state that the app's screens share: the DigitalPaperService connection, the
 * AccessPointConnector, a device list and a destination folder. On creation it registers a
 * lifecycle tracker and sets up Realm. The tracker logs every activity event. It starts a
 * background disconnect when a stopped activity is still the top of the first app task and is not
 * finishing. launchTopActivity starts the same disconnect before reopening TopActivity. The
 * disconnect switches Wi-Fi AP mode off, restores the Wi-Fi state and clears both connection
 * references, after which isConnected reports false.
 */
package jp.co.draratro.DigitalPaperAppForMobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.RealmInitializer;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.TopActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class DPApplication extends Application {

    private static final String logTag = DPApplication.class.getSimpleName();

    /**
     * Null means not connected, which is what isConnected reports; set by setConnection and
     * cleared only by disconnect.
     */
    private DigitalPaperService connection;
    private AccessPointConnector networkConnection;
    private List<DeviceInfo> devices;
    private Folder destinationFolder;
    /**
     * True from the moment a disconnect thread is started until disconnect() finishes, so repeated
     * triggers in that window start no second thread.
     */
    private boolean disconnectScheduled;

    /**
     * Compares the activity's class name with the top activity of the first task from getAppTasks;
     * a missing service, an empty task list or no top activity all give false. When the user
     * leaves the app, the stopped activity is still on top and this is true; when another activity
     * of the task opens over it, that one is on top and this is false.
     */
    private boolean isTopActivity(Activity activity) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        if (appTasks == null || appTasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = appTasks.get(0).getTaskInfo().topActivity;
        if (topActivity == null) {
            return false;
        }
        String topActivityName = topActivity.getClassName();
        String activityName = activity.getClass().getName();
        return activityName.equals(topActivityName);
    }

    private void disconnectInBackground() {
        Log.trace();
        if (!disconnectScheduled) {
            disconnectScheduled = true;
            // The flag is set before the thread starts, so a second call made while this one is
            // pending stops at the check above.
            new Thread(this::disconnect).start();
        }
    }

    /**
     * Runs on the background thread. AP mode is switched off while the service reference is still
     * held, and its callback only logs, so an error there does not stop the steps below. A false
     * from restoreWifiState is only logged, and both references are cleared either way.
     */
    private void disconnect() {
        if (connection != null) {
            connection.setWifiApModeOff(new ConnectionCallbackAdapter<>());
        }
        if (networkConnection != null && !networkConnection.restoreWifiState()) {
            Log.warn(logTag, "disconnect failed.");
        }
        // The flag is reset last, so a new disconnect can be scheduled only after this one has
        // cleared its state.
        connection = null;
        networkConnection = null;
        disconnectScheduled = false;
    }

    public DigitalPaperService getConnection() {
        return connection;
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    public void setConnection(DigitalPaperService connection) {
        this.connection = connection;
    }

    public void setNetworkConnection(AccessPointConnector networkConnection) {
        this.networkConnection = networkConnection;
    }

    public void setDestinationFolder(Folder destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public Folder getDestinationFolder() {
        return destinationFolder;
    }

    public boolean isConnected() {
        return connection != null;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public void launchTopActivity() {
        // The disconnect starts before the new screen is launched. FLAG_ACTIVITY_NEW_TASK is
        // required because this starts an activity from the Application context, and CLEAR_TOP
        // removes any activities above an existing TopActivity.
        disconnectInBackground();
        Intent i = new Intent(this, TopActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // Application.onCreate runs before any activity is created, so screens can use Realm from
        // the start.
        RealmInitializer.init(this);
    }

    /**
     * Callback for the AP-mode-off request that only logs the outcome, whichever of its three
     * methods is called.
     */
    private static class ConnectionCallbackAdapter<REQUEST> implements DigitalPaperService.Callback<REQUEST> {
        @Override
        public void onSuccess(REQUEST request) {
            Log.trace(request);
        }
        @Override
        public void onError(ErrorResult result) {
            Log.trace(result);
        }
        @Override
        public void onFatalError(ErrorResult result) {
            Log.trace(result);
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
        @Override
        public void onActivityStarted(Activity activity) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
        @Override
        public void onActivityStopped(Activity activity) {
            // The isFinishing test below filters out an activity that is being closed, so only a
            // live top screen going to the background triggers the disconnect.
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
            // The app went to the background: drop the device connection
            if (isTopActivity(activity) && !activity.isFinishing()) {
                disconnectInBackground();
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.trace(activity, isTopActivity(activity), activity.isFinishing());
        }
    }
}
