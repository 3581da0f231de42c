package jp.co.draratro.DigitalPaperAppForMobile.dialog;

import androidx.fragment.app.FragmentActivity;

public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Null when getActivity() returns null; otherwise the host must be a BaseDialogActivity.
     */
    private BaseDialogActivity getDialogActivity() {
        FragmentActivity activity = getActivity();
        return activity == null ? null : ((BaseDialogActivity) activity);
    }

    @Override
    public void dismiss() {
        BaseDialogActivity activity = getDialogActivity();
        // While the activity is paused, the dismissal is deferred until it resumes
        if (activity != null && activity.isPaused()) {
            activity.dismissDialog(this);
        } else {
            super.dismiss();
        }
    }

    /**
     * Goes through showDialog so a show requested while paused is queued.
     */
    public void showInActivity(BaseDialogActivity baseDialogActivity, String tag) {
        baseDialogActivity.showDialog(this, tag);
    }

}
