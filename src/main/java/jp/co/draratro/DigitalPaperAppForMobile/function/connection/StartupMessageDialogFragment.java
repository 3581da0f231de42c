/*
 * Decides whether a startup message should appear, and records when the user closes it.
 * shouldShowStartupMessage returns true only for an English default locale. The stored stop
 * timestamp must also be 0 or more than a week old. Closing the dialog stores the current time,
 * which hides the message for the next week.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.util.Locale;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class StartupMessageDialogFragment extends BaseDialogFragment {

    public static StartupMessageDialogFragment newInstance() {
        return new StartupMessageDialogFragment();
    }

    public static boolean shouldShowStartupMessage(Context context) {
        Log.trace();

        // Any other default language hides the message, whatever timestamp is stored.
        if (!"en".equals(Locale.getDefault().getLanguage())) {
            return false;
        }

        // Example: closed at 1,000,000 ms, with WEEK_IN_MILLIS being 604,800,000; the message
        // returns once the clock passes 605,800,000.
        Long stopAt = AppPreferences.getStartupMessageStopTimestamp(context.getApplicationContext());

        // A stored 0 shows the message at once, without the week comparison.
        if (Long.valueOf(0).equals(stopAt)) {
            return true;
        }

        // Closed at T, the message shows again only after T + one week.
        if (stopAt + DateUtils.WEEK_IN_MILLIS < System.currentTimeMillis()) {
            return true;
        } else {
            return  false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.dialog_startup_message_title)
                .setPositiveButton(R.string.close,
                        (dialog, which) -> onCloseClicked(dialog, which));

        // Not cancelable, so Close is the only way out, and Close is what records the timestamp.
        setCancelable(false);
        return builder.create();
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        recordStartupMessageClosed();
    }

    private void recordStartupMessageClosed() {
        Log.trace();

        // The application context is used for the preference write, the same context used to read
        // it.
        AppPreferences.setStartupMessageStopTimestamp(getContext().getApplicationContext(), System.currentTimeMillis());
    }
}
