// Stand-in for AndroidX fragment (androidx.fragment:fragment, not available here): a Fragment that
// manages a Dialog made by onCreateDialog. The dialog is created and shown when the fragment
// starts, hidden when it stops, and closed without calling onDismiss when the fragment's view is
// destroyed (removal, or the activity going away or being re-created). show() adds the fragment
// and runs the transaction at once, so it can be found by its tag right after.
package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private Dialog dialog;
    private boolean cancelable = true;
    private boolean dismissed;

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commit();
        manager.executePendingTransactionsIfPossible();
    }

    /** Closes the dialog (onDismiss is called once, now) and removes the fragment, as a commit does: later. */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (dialog != null) {
            Dialog closing = dialog;
            closing.setOnDismissListener(null);
            closing.dismiss();
            onDismiss(closing);
        }
        remove(false);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /** Called when the dialog closes; if it closed by itself, the fragment is removed. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!dismissed) {
            dismissed = true;
            remove(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dismissed) {
            return;
        }
        if (dialog == null) {
            // The dialog's own view state is neither saved nor restored here, while AndroidX keeps
            // it across re-creation of the activity.
            dialog = onCreateDialog(savedState);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
            Activity activity = getActivity();
            if (activity != null && dialog.getOwnerActivity() == null) {
                dialog.setOwnerActivity(activity);
            }
        }
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    private void remove(boolean allowStateLoss) {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction().remove(this);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                // The platform LoaderManager under LoaderManager here forbids commits inside
                // onLoadFinished, which AndroidX's loaders allow.
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
