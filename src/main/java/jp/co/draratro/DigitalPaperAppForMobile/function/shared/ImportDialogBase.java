/*
 * Base for the import dialogs that report a chosen destination to the host activity and are later
 * told that the files were saved.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.app.Activity;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;

public abstract class ImportDialogBase extends BaseDialogFragment {

    abstract void onFilesSaved();

    /**
     * The tag lets the activity find this fragment again later to call onFilesSaved. A host
     * without the listener receives nothing.
     */
    void notifyDestinationSelected(Folder folder, String dialogTag) {
        Activity a = getActivity();
        if (a != null && (a instanceof DestinationListener)) {
            DestinationListener l = (DestinationListener) a;
            l.onDestinationSelected(folder, dialogTag);
        }
    }

    public interface DestinationListener {
        public void onDestinationSelected(Folder folder, String dialogTag);
    }
}
