/*
 * A dialog for entering a new folder name, optionally prefilled from the name given to
 * newInstance. Create sends the typed name to the host activity's onCreateFolder, and Cancel calls
 * onCancelled. A reset control clears the field without closing the dialog. The host must
 * implement CreateFolderListener or an IllegalStateException is thrown, and a missing or destroyed
 * activity makes either report a no-op. Back and outside touches do not dismiss it.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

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
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class CreateFolderDialogFragment extends BaseDialogFragment {

    /**
     * The key under which newInstance stores the prefill name in the fragment arguments;
     * onCreateDialog reads it back, so the prefill survives the fragment being recreated.
     */
    private static final String ARGS_FOLDER_NAME = "ARGS_FOLDER_NAME";

    public static CreateFolderDialogFragment newInstance(String folderName) {
        Log.trace(folderName);
        CreateFolderDialogFragment f = new CreateFolderDialogFragment();
        Bundle args = new Bundle();
        // A null name is stored as null, which later leaves the field empty.
        args.putString(ARGS_FOLDER_NAME, folderName);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Activity activity = getActivity();
        if (activity != null) {
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View view = inflater.inflate(R.layout.dialog_create_folder, root, false);

            final EditText folderNameView = (EditText) view.findViewById(R.id.folder_name);
            final View reset = view.findViewById(R.id.reset_folder_name);
            // Reset only clears the text; the dialog stays open and nothing is reported.
            reset.setOnClickListener(v -> clearText(folderNameView, v));
            Bundle args = getArguments();
            String folderName;
            // Missing arguments and a missing or null name both leave the field empty.
            if (args != null && (folderName = args.getString(ARGS_FOLDER_NAME)) != null) {
                folderNameView.setText(folderName);
            } else {
                folderNameView.setText(null);
            }

            builder.setTitle(R.string.create_folder);

            builder.setView(view);
            builder.setPositiveButton(R.string.create,
                    (dialog, which) -> onPositiveClicked(folderNameView, dialog, which));
            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> onNegativeClicked(dialog, which));
        }
        // Not cancelable, so the dialog closes only through Create or Cancel, and each of them
        // notifies the host.
        setCancelable(false);
        return builder.create();
    }

    private static void clearText(EditText editText, View v) {
        editText.setText(null);
    }

    private void onPositiveClicked(EditText folderNameView, DialogInterface dialog, int which) {
        Editable text = folderNameView.getText();
        // The name is sent untrimmed and unchecked, so an empty or spaced name reaches the
        // listener as typed.
        String folderName = text.toString();
        notifyCreateFolder(folderName);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        notifyCancelled();
    }

    /**
     * Implemented by the hosting activity, which gets exactly one of these calls per button press.
     */
    public interface CreateFolderListener {
        /**
         * Called when the user decides to create folder.
         *
         * @param folderName the folder name to create
         */
        void onCreateFolder(String folderName);

        /**
         * Called when the user cancels creating folder.
         */
        void onCancelled();
    }

    private void notifyCreateFolder(String folderName) {
        Activity activity = getActivity();
        // A null or destroyed activity drops the result instead of throwing.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity instanceof CreateFolderListener) {
            ((CreateFolderListener) activity).onCreateFolder(folderName);
        } else {
            throw new IllegalStateException();
        }
    }

    private void notifyCancelled() {
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity instanceof CreateFolderListener) {
            ((CreateFolderListener) activity).onCancelled();
        } else {
            throw new IllegalStateException();
        }
    }
}
