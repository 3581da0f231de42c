/*
 * Shows a non-cancelable message dialog with a positive button and an optional negative button,
 * and reports the press, together with the dialog id, to the hosting activity's DialogListener.
 * The factories store the id, message, a cancel-button flag and optional custom labels in the
 * arguments. onCreateDialog chooses default or custom labels from them, and every button routes to
 * notifyPositive or notifyNegative.
 */
package jp.co.draratro.DigitalPaperAppForMobile.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class MessageDialogFragment extends BaseDialogFragment {

    private static final String ARGS_DIALOG_ID = "ARGS_DIALOG_ID";
    private static final String ARGS_MESSAGE = "ARGS_MESSAGE";
    private static final String ARGS_HAS_CANCEL_BUTTON = "ARGS_HAS_CANCEL_BUTTON";
    private static final String ARGS_POSITIVE_BUTTON = "ARGS_POSITIVE_BUTTON";
    private static final String ARGS_NEGATIVE_BUTTON = "ARGS_NEGATIVE_BUTTON";

    /**
     * No labels are stored, so onCreateDialog uses R.string.ok and, when hasCancelButton is true,
     * R.string.cancel.
     */
    public static MessageDialogFragment newInstance(String dialogId, String message, boolean hasCancelButton) {
        Log.trace(dialogId, message, hasCancelButton);
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DIALOG_ID, dialogId);
        args.putString(ARGS_MESSAGE, message);
        args.putBoolean(ARGS_HAS_CANCEL_BUTTON, hasCancelButton);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * 全てのParameterを持っているインスタンスを生成する。
     */
    public static MessageDialogFragment newInstance(String dialogId, String message,
                                                    String positiveButton, String negativeButton) {
        Log.trace(dialogId, message, positiveButton, negativeButton);
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DIALOG_ID, dialogId);
        args.putString(ARGS_MESSAGE, message);
        // The negative button appears only when a negative label is given, whereas a null
        // positiveButton still yields a positive button labelled R.string.ok.
        boolean hasCancelButton = (negativeButton != null);
        args.putBoolean(ARGS_HAS_CANCEL_BUTTON, hasCancelButton);
        args.putString(ARGS_POSITIVE_BUTTON, positiveButton);
        args.putString(ARGS_NEGATIVE_BUTTON, negativeButton);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The default and custom handlers do the same thing. Only the label differs, so the listener
     * cannot tell which one was pressed.
     */
    private void onDefaultPositiveClick(DialogInterface dialog, int which) {
        notifyPositive();
    }

    private void onDefaultNegativeClick(DialogInterface dialog, int which) {
        notifyNegative();
    }

    private void onCustomPositiveClick(DialogInterface dialog, int which) {
        notifyPositive();
    }

    private void onCustomNegativeClick(DialogInterface dialog, int which) {
        notifyNegative();
    }

    /**
     * The activity is resolved on each click, not stored, so a recreated activity still receives
     * the callback.
     */
    private DialogListener getDialogActivity() {
        DialogListener listener = null;
        // When isAdded() is false the listener stays null and the click is dropped. An activity without
        // DialogListener throws IllegalStateException instead.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof DialogListener) {
                listener = (DialogListener) activity;
            } else {
                throw new IllegalStateException("Activity MUST implements MessageDialog.DialogListener");
            }
        }
        return listener;
    }

    private void notifyPositive() {
        Log.trace();
        DialogListener listener = getDialogActivity();
        // Buttons exist only when arguments were present, so getArguments() is non-null when a click reaches
        // here.
        if (listener != null)
            listener.onPositiveClick(getArguments().getString(ARGS_DIALOG_ID));
    }

    private void notifyNegative() {
        Log.trace();
        DialogListener listener = getDialogActivity();
        if (listener != null)
            listener.onNegativeClick(getArguments().getString(ARGS_DIALOG_ID));
    }

    /**
     * ダイアログクローズ時のイベントリスナ
     */
    public interface DialogListener {
        /**
         * Called with the dialog id passed to newInstance, which lets one activity handle several
         * dialogs.
         */
        void onPositiveClick(String dialogId);

        void onNegativeClick(String dialogId);
    }

    /**
     * ダイアログ生成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() rather than getContext() supplies the context, styled with
        // R.style.DialogTheme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        Bundle args = getArguments();
        if (args != null) {
            String message = args.getString(ARGS_MESSAGE);
            // A missing key reads as false, so no negative button is added.
            boolean hasCancelButton = args.getBoolean(ARGS_HAS_CANCEL_BUTTON);
            builder.setMessage(message);

            String positiveButtonLabel = args.getString(ARGS_POSITIVE_BUTTON, null);
            // A null label means the default string resource is used, as with the three-argument
            // factory.
            if (positiveButtonLabel == null) {
                builder.setPositiveButton(R.string.ok, (dialog, which) -> onDefaultPositiveClick(dialog, which));
            } else {
                builder.setPositiveButton(positiveButtonLabel, (dialog, which) -> onCustomPositiveClick(dialog, which));
            }

            if (hasCancelButton) {
                String negativeButtonLabel = args.getString(ARGS_NEGATIVE_BUTTON, null);
                if (negativeButtonLabel == null) {
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> onDefaultNegativeClick(dialog, which));
                } else {
                    builder.setNegativeButton(negativeButtonLabel, (dialog, which) -> onCustomNegativeClick(dialog, which));
                }
            }

        }
        // Applied whether or not arguments exist, so back and outside taps never close it. Only
        // the buttons close it.
        setCancelable(false);
        return builder.create();
    }
}
