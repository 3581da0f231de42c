/*
 * Base activity that keeps dialog changes away from the fragment manager while it is paused. While
 * paused, showDialog queues a fragment-and-tag pair, and dismissDialog either cancels a queued
 * show with the same tag or queues the dismissal. BaseDialogFragment.dismiss routes into
 * dismissDialog whenever its host is paused. onResume clears the flag, then replays queued shows
 * before queued dismissals. The Async methods post their work to the UI thread, and activity
 * launches are dropped while paused. NFC foreground dispatch is on only between onResume and
 * onPause, and the screen stays on between onStart and onStop.
 */
package jp.co.draratro.DigitalPaperAppForMobile.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.MessageDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.TimerProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AboutActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.PairOffActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.tutorial.TutorialActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public abstract class BaseDialogActivity extends androidx.appcompat.app.AppCompatActivity
        implements MessageDialogFragment.DialogListener {

    private static final String logTag = BaseDialogActivity.class.getSimpleName();
    /**
     * Set at the start of onPause and cleared at the start of onResume; false before the first
     * pause.
     */
    private boolean paused;
    /**
     * Built in onCreate from the service type and plain port resources; used here for NFC
     * foreground dispatch and open to subclasses.
     */
    protected AccessPointConnector networkConnection;
    // Dialogs requested while paused; shown on resume
    private final List<Pair<BaseDialogFragment, String>> pendingDialogs = new ArrayList<>();
    // Dialogs dismissed while paused; dismissed on resume
    private final List<BaseDialogFragment> pendingDismissals = new ArrayList<>();
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is on the window, so each flag change is made once per
     * start and stop.
     */
    private boolean keepScreenOn = false;

    protected void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // arrow back button
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
        }
    }

    /**
     * While paused, the launch is logged and dropped rather than queued, so an activity requested
     * then never opens.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!isPaused()) {
            super.startActivity(intent, options);
        } else {
            Log.info(logTag, "Cancel startActivity. intent:" + intent + " options:" + options);
        }
    }

    protected void startPairOffActivity() {
        startActivity(new Intent(this, PairOffActivity.class));
    }

    protected void openOnlineHelp() {
        Uri webpage = Uri.parse(getString(R.string.online_help_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The help URL comes from a string resource, and NEW_TASK lets the viewer start outside
        // this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void startTutorialActivity() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    protected void startAboutActivity() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    protected BaseDialogActivity getBaseActivity(){
        return this;
    }

    protected boolean isDialogShowing(String tag) {
        // A tag counts as showing if getSupportFragmentManager().findFragmentByTag(tag) finds it and no dismissal is queued for it, or if
        // a show is queued for it.
        return (getSupportFragmentManager().findFragmentByTag(tag) != null && !hasPendingDismissal(tag)) || hasPendingDialog(tag);
    }

    /**
     * Same test as isDialogShowing, applied to the spinner's fixed tag; returns the tag when the
     * spinner counts as showing and null otherwise.
     */
    protected String getSpinnerTag() {
        if ((getSupportFragmentManager().findFragmentByTag(SPINNER_TAG) != null && !hasPendingDismissal(SPINNER_TAG)) || hasPendingDialog(SPINNER_TAG)) {
            return SPINNER_TAG;
        }
        return null;
    }

    private void releaseKeepScreenOn() {
        Log.trace(keepScreenOn);
        if (keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = false;
        }
    }

    private void acquireKeepScreenOn() {
        Log.trace(keepScreenOn);
        if (!keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = true;
        }
    }

    /**
     * The Async methods post through runOnUiThread, so worker threads can call them; on the UI
     * thread the action runs at once.
     */
    protected void dismissSpinnerAsync() {
        Log.trace();
        runOnUiThread(this::dismissSpinner);
    }

    protected void showSpinnerAsync(String msg) {
        Log.trace();
        runOnUiThread(() -> showSpinner(msg));
    }

    protected void dismissDialogAsync(String tag) {
        Log.trace();
        runOnUiThread(() -> dismissDialogByTag(tag));
    }

    protected void showCancelableMessageDialogAsync(String tag, String message, boolean hasCancelButton) {
        Log.trace();
        runOnUiThread(() -> showCancelableMessageDialog(tag, message, hasCancelButton));
    }

    protected void showMessageDialogAsync(String tag, String message, String msgPositive, String msgNegative) {
        Log.trace();
        runOnUiThread(() -> showMessageDialog(tag, message, msgPositive, msgNegative));
    }

    protected boolean isNfcSupported() {
        return AccessPointConnector.isNfcSupported(getApplicationContext());
    }

    protected DPApplication getDPApplication() {
        return (DPApplication) getApplication();
    }

    protected boolean isPaused() {
        return paused;
    }

    /**
     * Shows each queued dialog in request order through the fragment's own show rather than
     * showDialog, so nothing is queued again; the list is emptied afterwards.
     */
    private void showPendingDialogs() {
        Log.trace();
        for (Pair<BaseDialogFragment, String> p: pendingDialogs) {
            p.first.show(getSupportFragmentManager(), p.second);
            Log.info(logTag, "Show pending dialog. tag:" + p.second);
        }
        pendingDialogs.clear();
    }

    /**
     * Closes the exact fragment objects that were queued, held by reference rather than looked up
     * by tag.
     */
    private void dismissPendingDialogs() {
        Log.trace();
        for (BaseDialogFragment dialog: pendingDismissals) {
            dialog.dismiss();
            Log.info(logTag, "Dismiss pending dialog. tag:" + dialog.getTag());
        }
        pendingDismissals.clear();
    }

    /**
     * Any click that reaches this base version throws, whatever the id.
     */
    @Override
    public void onPositiveClick(String dialogId) {
        Log.trace(dialogId);
        throw new RuntimeException("Not implement logic. " + dialogId);

    }

    @Override
    public void onNegativeClick(String dialogId) {
        Log.trace(dialogId);
        throw new RuntimeException("Not implement logic. " + dialogId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String serviceType = getString(R.string.service_type);
        int port = getResources().getInteger(R.integer.plain_port);
        // The connector gets the Application context together with the service type and port read
        // from resources.
        this.networkConnection = new AccessPointConnector(getApplication(), serviceType, port);

        setupActionBar();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so that dialog calls made from here on are queued instead of
        // applied.
        paused = true;
        super.onPause();

        // Disable foreground dispatch
        if (isNfcSupported()) {
            // Turned off on every pause and back on in onResume, so foreground dispatch is active
            // only while this activity is in the foreground.
            networkConnection.disableNfcForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        // Cleared first so that replayed dismiss() calls take the super path in BaseDialogFragment
        // instead of being queued again.
        paused = false;
        super.onResume();

        if (isNfcSupported()) {
            networkConnection.enableNfcForegroundDispatch(this);
        }

        // Shows run before dismissals. Example: dialog A with tag "x" is dismissed while paused,
        // so A is queued for dismissal; then B with tag "x" is requested, so B is queued to show.
        // On resume B is shown, then A is closed by reference, leaving B visible.
        showPendingDialogs();
        dismissPendingDialogs();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The display stays awake for as long as the activity is started; onStop clears the flag.
        acquireKeepScreenOn();
    }

    @Override
    protected void onStop() {
        super.onStop();

        releaseKeepScreenOn();
    }

    private void showMessageDialog(String tag, String message, String msgPositive, String msgNegative) {
        // The tag is also the dialog id that clicks report; dismissDialogAsync takes the same tag.
        MessageDialogFragment.newInstance(tag, message, msgPositive, msgNegative)
                .showInActivity(this, tag);
    }

    private void showCancelableMessageDialog(String tag, String message, boolean hasCancelButton) {
        MessageDialogFragment.newInstance(tag, message, hasCancelButton)
                .showInActivity(this, tag);
    }

    /**
     * While paused, a queued show whose tag equals this fragment's tag is removed, so that dialog
     * never appears; otherwise the fragment is queued for dismissal. The match is by tag alone, so
     * the first queued show with that tag is dropped even when it holds a different fragment. When
     * not paused, dismiss() is called at once.
     */
    protected void dismissDialog(BaseDialogFragment dialogFragment) {
        Log.trace(dialogFragment);
        if (paused) {
            Pair<BaseDialogFragment, String> toRemove = null;
            for (Pair<BaseDialogFragment, String> p: pendingDialogs) {
                if (Objects.equals(p.second, dialogFragment.getTag())) {
                    toRemove = p;
                    break;
                }
            }
            if (toRemove != null) {
                Log.info(logTag, "Remove pending-dialog-list. tag:" + dialogFragment.getTag());
                pendingDialogs.remove(toRemove);
            } else {
                Log.info(logTag, "Add dismiss-dialog-list. tag:" + dialogFragment.getTag());
                pendingDismissals.add(dialogFragment);
            }
        } else {
            Log.info(logTag, "Dismiss dialog. tag:" + dialogFragment.getTag());
            dialogFragment.dismiss();
        }
    }

    protected void showDialog(BaseDialogFragment dialogFragment, String tag) {
        Log.trace(dialogFragment, tag);
        if (paused) {
            Log.info(logTag, "Add pending-dialog-list. tag:" + tag);
            // Tags are not checked for duplicates, so two requests with the same tag made while
            // paused both appear on resume.
            pendingDialogs.add(new Pair<>(dialogFragment, tag));
        } else {
            Log.info(logTag, "Show dialog. tag:" + tag);
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Calls tag.equals, so the tag must not be null; returns true at the first queued show with
     * that tag.
     */
    protected boolean hasPendingDialog(String tag) {
        for (Pair<BaseDialogFragment, String> p: pendingDialogs) {
            if (tag.equals(p.second)) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasPendingDismissal(String tag) {
        for (BaseDialogFragment dialog: pendingDismissals) {
            if (tag.equals(dialog.getTag())) {
                return true;
            }
        }
        return false;
    }

    private final static String SPINNER_TAG = "SPINNER_PROGRESS_TAG";

    private void dismissSpinner() {
        // Finds only a fragment already added, and the cast assumes the spinner tag holds a
        // TimerProgressDialogFragment; nothing happens when none is found.
        TimerProgressDialogFragment tpd = (TimerProgressDialogFragment)
                getSupportFragmentManager().findFragmentByTag(SPINNER_TAG);
        if (tpd != null) {
            tpd.dismiss();
        }
    }

    /**
     * Goes through showDialog, so a spinner requested while paused is queued under SPINNER_TAG.
     */
    private void showSpinner(String msg) {
        TimerProgressDialogFragment.newInstance(msg)
                .showInActivity(this, SPINNER_TAG);
    }

    private void dismissDialogByTag(String tag){
        // The cast assumes the tag holds a MessageDialogFragment; nothing happens when no fragment
        // has that tag.
        MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
