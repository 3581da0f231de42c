/*
 * Lets the user pick a destination for the shared files from up to four recently used folders, or
 * choose to decide later. The recent entries are read from RecentTransferRepository once to fill
 * the radio buttons and again when Select is pressed. The index of the checked button picks the
 * folder out of that second read. The choice goes to the host activity through
 * notifyDestinationSelected, and when the host reports the save finished, onFilesSaved shows a
 * toast and finishes the activity.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.RecentTransfer;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.RecentTransferRepository;

public class SelectFolderDialog extends ImportDialogBase {

    public static SelectFolderDialog newInstance() {
        return new SelectFolderDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        // The activity's content view serves only as the layout parent during inflation
        // (attachToRoot is false), so layout params resolve. Without an activity, the view is
        // inflated with no parent.
        ViewGroup container = (context == null) ? null :
                (ViewGroup) context.findViewById(android.R.id.content);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_doc_import_select_folder, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.destination_folder)
                .setView(view)
                .setPositiveButton(R.string.select, SelectFolderDialog.this::onPositiveClicked)
                .setNegativeButton(R.string.cancel, null);

        // The dialog can be left only through its buttons, not by Back or an outside touch.
        setCancelable(false);

        AlertDialog dialog = builder.create();
        List<RecentTransfer> recentList = new RecentTransferRepository().findAllSorted();
        // An empty history shows the no-history view in place of the recent list.
        if (recentList.size() > 0) {
            view.findViewById(R.id.no_history).setVisibility(View.GONE);
            view.findViewById(R.id.select_recent_list).setVisibility(View.VISIBLE);

            View recentList1 = view.findViewById(R.id.select_recent_list);
            populateRecentList(recentList1, recentList);
        } else {
            view.findViewById(R.id.no_history).setVisibility(View.VISIBLE);
            view.findViewById(R.id.select_recent_list).setVisibility(View.GONE);
        }

        // Select-later and the recent radio group are kept mutually exclusive by these two
        // listeners: checking select-later clears the group, and checking a button in the group
        // unchecks select-later.
        RadioButton selectLater = (RadioButton) view.findViewById(R.id.select_later);
        RadioGroup recentRadioGroup = (RadioGroup) view.findViewById(R.id.select_recent1_radio_group);
        selectLater.setOnCheckedChangeListener((buttonView, isChecked) ->
                clearRecentChecks(recentRadioGroup, buttonView, isChecked));

        recentRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
                syncRecentSelection(selectLater, group, checkedId));
        return dialog;
    }

    private static void syncRecentSelection(RadioButton button,
            RadioGroup radioGroup, int id) {
        // clearCheck calls this listener with id -1, for which findViewById returns null, so
        // clearing the group leaves select-later checked.
        RadioButton button1 = (RadioButton) radioGroup.findViewById(id);
        if (button1 != null
                && button1.isChecked()) {
            button.setChecked(false);
        }
    }

    private static void clearRecentChecks(RadioGroup radioGroup, CompoundButton buttonView,
            boolean isChecked) {
        if (isChecked) {
            radioGroup.clearCheck();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Setting the click listener on the button view itself replaces AlertDialog's own handler,
        // so Select no longer dismisses the dialog. It stays open while the save runs, and
        // onFilesSaved then ends the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SelectFolderDialog.this::onSelectClicked);
    }

    /**
     * Opened from a recent entry's info button to show that folder's full path. Nothing happens
     * when the fragment has no fragment manager.
     */
    private void showFolderPathDialog(Folder folder) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        FolderPathDialog dialog = FolderPathDialog.newInstance(folder.getName(), folder.getPath());
        dialog.show(fragmentManager, "DIALOG_ID_FOLDER_PATH");
    }

    /**
     * Slot i shows entry i of the sorted list. All four slots are hidden first, so slots past the
     * end of the list stay hidden. The list is expected to hold at most four entries, one per
     * slot.
     */
    private void populateRecentList(View view, List<RecentTransfer> recentList) {
        List<Pair<RadioButton, ImageButton>> buttons = new ArrayList<>();

        RadioButton button1 = (RadioButton) view.findViewById(R.id.select_recent1_check);
        ImageButton button1_1 = (ImageButton) view.findViewById(R.id.select_recent1_info);
        buttons.add(Pair.create(button1, button1_1));

        RadioButton button2 = (RadioButton) view.findViewById(R.id.select_recent2_check);
        ImageButton button2_1 = (ImageButton) view.findViewById(R.id.select_recent2_info);
        buttons.add(Pair.create(button2, button2_1));

        RadioButton button3 = (RadioButton) view.findViewById(R.id.select_recent3_check);
        ImageButton button3_1 = (ImageButton) view.findViewById(R.id.select_recent3_info);
        buttons.add(Pair.create(button3, button3_1));

        RadioButton button4 = (RadioButton) view.findViewById(R.id.select_recent4_check);
        ImageButton button4_1 = (ImageButton) view.findViewById(R.id.select_recent4_info);
        buttons.add(Pair.create(button4, button4_1));

        for (Pair<RadioButton, ImageButton> pair : buttons) {
            pair.first.setVisibility(View.GONE);
            pair.second.setVisibility(View.GONE);
        }

        for (int i = 0; i < recentList.size(); i++) {
            Pair<RadioButton, ImageButton> pair = buttons.get(i);
            RecentTransfer recentTransfer = recentList.get(i);

            pair.first.setVisibility(View.VISIBLE);
            pair.first.setText(recentTransfer.getFolder().getName());

            pair.second.setVisibility(View.VISIBLE);
            final RecentTransfer trans = recentTransfer;

            pair.second.setOnClickListener(v -> onRecentInfoClicked(trans, v));
        }
    }

    private void onRecentInfoClicked(RecentTransfer recentTransfer, View view) {
        showFolderPathDialog(recentTransfer.getFolder());
    }

    private void onPositiveClicked(DialogInterface dialogInterface,
            int i) {
        confirmSelection();
    }

    private void onSelectClicked(View view) {
        confirmSelection();
    }

    /**
     * Reads the history again and maps the first checked slot, 1 to 4, to the entry at index 0 to
     * 3. This relies on findAllSorted returning the same order as when the slots were filled. If
     * select-later is checked or nothing is checked, folder stays null and null is reported as the
     * destination.
     */
    private void confirmSelection() {
        Dialog dialog = getDialog();
        RadioButton button1 = (RadioButton) dialog.findViewById(R.id.select_recent1_check);
        RadioButton button2 = (RadioButton) dialog.findViewById(R.id.select_recent2_check);
        RadioButton button3 = (RadioButton) dialog.findViewById(R.id.select_recent3_check);
        RadioButton button4 = (RadioButton) dialog.findViewById(R.id.select_recent4_check);
        List<RecentTransfer> recentList = new RecentTransferRepository().findAllSorted();
        Folder folder = null;
        if (button1.isChecked()) {
            folder = recentList.get(0).getFolder();
        } else if (button2.isChecked()) {
            folder = recentList.get(1).getFolder();
        } else if (button3.isChecked()) {
            folder = recentList.get(2).getFolder();
        } else if (button4.isChecked()) {
            folder = recentList.get(3).getFolder();
        }

        notifyDestinationSelected(folder, getTag());
    }

    @Override
    void onFilesSaved() {
        Activity activity = getActivity();
        // The completion toast and finish happen only when the activity is present and isDetached() is
        // false.
        if (activity == null
                || isDetached()) {
            return;
        }

        Toast.makeText(activity,
                R.string.reserve_comp_message,
                Toast.LENGTH_LONG).show();
        // Activity 終了
        activity.finish();
    }

}
