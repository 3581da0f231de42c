/*
 * Offers two ways to handle the shared files: send them now, or reserve them for a folder picked
 * in SelectFolderDialog, which opens on top of this one. Transfer now reports a folder flagged as
 * send-now to the host activity. Dismissing this dialog finishes the activity, and after a
 * send-now save succeeds, onFilesSaved starts ConnectActivity and finishes.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.ConnectActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class SelectWayDialog extends ImportDialogBase {

    public static SelectWayDialog newInstance() {
        return new SelectWayDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        ViewGroup container = (context == null) ? null :
                (ViewGroup) context.findViewById(android.R.id.content);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_doc_import_select_way, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.transfer_file)
                .setView(view);
        view.findViewById(R.id.reserve_transfer).setOnClickListener(SelectWayDialog.this::onReserveTransferClicked);

        view.findViewById(R.id.transfer_now).setOnClickListener(SelectWayDialog.this::onTransferNowClicked);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void openFolderSelect() {
        Log.trace();

        // Nothing happens when the fragment has no fragment manager, and this dialog stays
        // showing.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        SelectFolderDialog dialog = SelectFolderDialog.newInstance();
        dialog.show(fragmentManager, "DIALOG_ID_DOC_IMPORT_SELECT_FOLDER");
    }

    private void selectTransferNow() {
        Log.trace();

        // A fresh Folder with only the send-now flag set stands for an immediate transfer instead
        // of a stored destination.
        Folder folder = new Folder();
        folder.setSendNow(true);

        notifyDestinationSelected(folder, getTag());
    }

    private void onTransferNowClicked(View view) {
        selectTransferNow();
    }

    private void onReserveTransferClicked(View view) {
        openFolderSelect();
    }

    @Override
    void onFilesSaved() {
        Activity activity = getActivity();
        if (activity == null
                || isDetached()) {
            return;
        }

        Intent intent = new Intent(activity, ConnectActivity.class);
        intent.putExtra("EXTRA_NEXT_FLOW", 1);
        startActivity(intent);
        // Activity 終了
        activity.finish();
    }
}
