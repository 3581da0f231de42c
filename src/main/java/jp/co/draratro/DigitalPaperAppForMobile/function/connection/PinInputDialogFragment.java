/*
 * A dialog that asks for a PIN and cannot be dismissed by back or an outside touch. OK reads the
 * pin field and passes its text to the host activity's onPinSubmitted; Cancel calls
 * onPinCancelled. The host activity must implement PinInputListener or an IllegalStateException is
 * thrown. If the activity is gone or destroyed, the result is silently dropped.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;

public class PinInputDialogFragment extends BaseDialogFragment {
    /**
     * Implemented by the hosting activity; each button press calls exactly one of these methods.
     */
    public interface PinInputListener {
        void onPinSubmitted(String pin);

        void onPinCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Activity activity = getActivity();
        // Without an activity the dialog is built with no body and no buttons.
        if (activity != null) {
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View view = inflater.inflate(R.layout.dialog_input_pin, root, false);

            builder.setView(view);

            builder.setPositiveButton(R.string.ok,
                    (dialog, which) -> onPositiveClicked(view, dialog, which));
            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> onNegativeClicked(dialog, which));
        }

        // Not cancelable, so the dialog closes only through its two buttons, and each button
        // reports to the listener.
        setCancelable(false);
        return builder.create();
    }

    private void onPositiveClicked(View view, DialogInterface dialog, int which) {
        // The text is passed as typed, with no trimming or check, so an empty string can reach
        // onPinSubmitted.
        EditText pinView = (EditText) view.findViewById(R.id.pin);
        Editable text = pinView.getText();
        String pin = text.toString();
        submitPin(pin);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        cancelPin();
    }

    private void submitPin(String pin) {
        Activity activity = getActivity();
        // A null or destroyed activity makes the submit a no-op instead of an error.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity instanceof PinInputListener) {
            ((PinInputListener) activity).onPinSubmitted(pin);
        } else {
            throw new IllegalStateException();
        }
    }

    private void cancelPin() {
        Activity activity = getActivity();
        // Same guard as submitPin: a late cancel after the activity is gone is ignored.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity instanceof PinInputListener) {
            ((PinInputListener) activity).onPinCancelled();
        } else {
            throw new IllegalStateException();
        }
    }
}
