/*
 * Builds an alert dialog that tells the user there is nothing to import. It has a fixed title, the
 * inflated no-item layout as its body and an OK button with no listener, so OK only dismisses it;
 * newInstance takes no arguments.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;

public class NoItemDialogFragment extends BaseDialogFragment {

    public static NoItemDialogFragment newInstance() {
        return new NoItemDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // The content view serves only as the parent for layout parameters, since the layout is
        // inflated unattached; it is null when there is no activity.
        ViewGroup root = (null == activity) ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        final View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_top_doc_import_no_item, root, false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.doc_import_no_item_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null);

        return alertDialog.create();
    }
}
