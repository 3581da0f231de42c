/*
 * Shows a non-cancelable spinner-style ProgressDialog with a message and an optional negative
 * button. A press of that button goes to the hosting activity's CancelListener with the fragment's
 * tag as the source id. onDismiss stops and drops cancelTimer when one is set, and then finishes
 * the normal dismissal.
 */
package jp.co.draratro.DigitalPaperAppForMobile.dialog2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Timer;

import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class TimerProgressDialogFragment extends BaseDialogFragment {

    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_HAS_CANCEL_BUTTON = "ARGS_HAS_CANCEL_BUTTON";
    private static final String ARGS_CANCEL_BUTTON_TEXT = "ARGS_CANCEL_BUTTON_TEXT";

    /**
     * Cleared in onDismiss, so a dismissed dialog holds no running Timer.
     */
    private Timer cancelTimer;

    private void onCancelClick(DialogInterface dialog, int which) {
        notifyCancel();
    }

    /**
     * The activity is looked up at click time, so a recreated activity still receives the
     * callback.
     */
    private CancelListener getDialogActivity() {
        CancelListener listener = null;
        // When isAdded() is false the listener stays null and the click is dropped. A host without
        // CancelListener throws IllegalStateException.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof CancelListener) {
                listener = (CancelListener) activity;
            } else {
                throw new IllegalStateException("Activity MUST implements MessageDialog.DialogListener");
            }
        }
        return listener;
    }

    private void notifyCancel() {
        Log.trace();
        CancelListener listener = getDialogActivity();
        // onCancel receives getTag(), not an id stored in the arguments.
        if (listener != null)
            listener.onCancel(getTag());
    }

    /**
     * The cancel flag is not stored, so onCreateDialog adds no button and the dialog can only be
     * closed by code.
     */
    public static TimerProgressDialogFragment newInstance(String title) {
        TimerProgressDialogFragment dialog = new TimerProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public static TimerProgressDialogFragment newInstance(String title, String cancelButtonText) {
        TimerProgressDialogFragment dialog = new TimerProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        // The flag and text must both be set. onCreateDialog checks the flag, then uses the text
        // as the button label.
        args.putBoolean(ARGS_HAS_CANCEL_BUTTON, true);
        args.putString(ARGS_CANCEL_BUTTON_TEXT, cancelButtonText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        Bundle args = getArguments();
        if (args != null) {
            dialog.setMessage(args.getString(ARGS_TITLE));
            // A missing flag reads as false. A flag with no text would add a button with a null
            // label.
            if (args.getBoolean(ARGS_HAS_CANCEL_BUTTON, false)) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        args.getString(ARGS_CANCEL_BUTTON_TEXT), (dialog1, which) -> onCancelClick(dialog1, which));
            }
        }
        // Back and outside taps are ignored, so the negative button, when present, is the user's
        // only way to cancel.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel() stops any pending tasks, and setting the field to null keeps a later dismissal
        // from cancelling it again.
        if (cancelTimer != null) {
            cancelTimer.cancel();
            cancelTimer = null;
        }
        super.onDismiss(dialog);
    }

    /**
     * ダイアログクローズ時のイベントリスナ
     */
    public interface CancelListener {
        /**
         * sourceId is the tag the fragment was shown with, so callers must give it a tag to
         * identify it.
         */
        void onCancel(String sourceId);
    }
}
