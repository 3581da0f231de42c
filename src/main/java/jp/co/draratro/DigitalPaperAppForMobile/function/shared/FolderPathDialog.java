/*
 * Shows a read-only alert with a folder's name as its title and its path as its message, closed by
 * a single OK button. Both strings travel in the fragment arguments, so they are still there when
 * the framework recreates the fragment.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;

public class FolderPathDialog extends BaseDialogFragment {

    /**
     * The argument keys written here must match the keys onCreateDialog reads back.
     */
    public static FolderPathDialog newInstance(String title,
            String folderPath) {
        Bundle b = new Bundle();
        b.putString("ARGS_TITLE", title);
        b.putString("ARGS_PATH", folderPath);
        FolderPathDialog dialog = new FolderPathDialog();
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // An instance built without newInstance has no bundle here and fails.
        if (b == null) {
            throw new IllegalStateException(
                    FolderPathDialog.class + " is MUST created by FolderPathDialog#newInstance()");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(b.getString("ARGS_TITLE"))
                .setMessage(b.getString("ARGS_PATH"))
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
