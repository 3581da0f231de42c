/*
 * Shows a titled list of strings in an AlertDialog and reports the tapped index, together with the
 * dialog id, to the hosting activity. The factories pack the id, title, items and an optional
 * cancelable flag into the arguments Bundle. onCreateDialog reads them back and wires each tap
 * through onItemClick and notifyItemSelected to the activity's ListDialogListener.
 */
package jp.co.draratro.DigitalPaperAppForMobile.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class ListDialogFragment extends BaseDialogFragment {

    /**
     * Bundle keys, so they must stay consistent between the factories and onCreateDialog.
     */
    private static final String ARGS_DIALOG_ID = "ARGS_DIALOG_ID";
    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_ITEMS = "ARGS_ITEMS";
    private static final String ARGS_CANCELABLE = "ARGS_CANCELABLE";

    /**
     * ARGS_CANCELABLE is not stored here, so onCreateDialog falls back to false and the dialog
     * cannot be dismissed by back or an outside tap.
     */
    public static ListDialogFragment newInstance(String dialogId, String title, String[] items) {
        ListDialogFragment dialog = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DIALOG_ID, dialogId);
        args.putString(ARGS_TITLE, title);
        args.putStringArray(ARGS_ITEMS, items);
        dialog.setArguments(args);
        return dialog;
    }

    public static ListDialogFragment newInstance(String dialogId, String title, String[] items, boolean cancelable) {
        ListDialogFragment dialog = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DIALOG_ID, dialogId);
        args.putString(ARGS_TITLE, title);
        args.putStringArray(ARGS_ITEMS, items);
        args.putBoolean(ARGS_CANCELABLE, cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    private void onItemClick(DialogInterface dialog, int which) {
        notifyItemSelected(which);
    }

    /**
     * The host is looked up at click time rather than cached, so it stays correct after the
     * activity is recreated.
     */
    private ListDialogListener getDialogActivity() {
        ListDialogListener listener = null;
        // When isAdded() is false the listener stays null and the selection is dropped. A host without
        // ListDialogListener throws IllegalStateException.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ListDialogListener) {
                listener = (ListDialogListener) activity;
            } else {
                throw new IllegalStateException("Activity MUST implements MessageDialog.DialogListener");
            }
        }
        return listener;
    }

    private void notifyItemSelected(int item) {
        Log.trace(item);
        ListDialogListener listener = getDialogActivity();
        // Items exist only when arguments were present, so getArguments() is non-null here.
        if (listener != null)
            listener.onItemSelected(getArguments().getString(ARGS_DIALOG_ID), item);
    }

    /**
     * ダイアログ生成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        Bundle args = getArguments();
        if (args != null) {
            // A missing title yields null, and the dialog then shows no title.
            builder.setTitle(args.getString(ARGS_TITLE, null));
            // which is the zero-based position in the items array. For items {"A","B"}, tapping
            // "B" reports 1.
            builder.setItems(args.getStringArray(ARGS_ITEMS), (dialog, which) -> onItemClick(dialog, which));
            // Without arguments setCancelable() is never called here, and no title or items are set.
            setCancelable(args.getBoolean(ARGS_CANCELABLE, false));
        }

        return builder.create();
    }


    /**
     * ダイアログクローズ時のイベントリスナ
     */
    public interface ListDialogListener {
        /**
         * dialogId lets one activity that hosts several list dialogs tell their results apart.
         */
        void onItemSelected(String dialogId, int item);
    }
}
