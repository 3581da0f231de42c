/*
 * Shows a horizontal progress bar for a byte transfer. updateProgress converts byte counts, which
 * can exceed int range, into bar units. onCreateDialog builds an indeterminate ProgressDialog with
 * a message, and updateProgress switches it to determinate once some bytes have moved, so the
 * dialog must be created before updateProgress is called.
 */
package jp.co.draratro.DigitalPaperAppForMobile.dialog2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * プログレスバーを表示する共通ダイアログです。
 * プログレスバーの最大値と現在値はtotalBytesとprogressBytesから求めます。
 * totalBytesがInteger.MAX_VALUEを超える場合、1024の累乗でスケーリングします。
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    /**
     * When present, this argument holds a string resource id for the message. Otherwise
     * onCreateDialog uses R.string.sending.
     */
    private static final String ARGS_MESSAGE_ID = "ARGS_MESSAGE_ID";

    // プログレスバーの値はintで扱うため、totalBytesがInteger.MAX_VALUE以下に収まるまで1024ずつ倍率を上げる
    private double getScaleFactor(double totalBytes) {
        // For 5,000,000,000 bytes, 1024 gives about 4,882,812, which fits in an int, so the factor
        // stays 1024. For 2,000,000,000 bytes the factor stays 1.0.
        double factor = 1.0;

        if (totalBytes > Integer.MAX_VALUE) {
            factor = 1024.0;
            while (totalBytes / factor > Integer.MAX_VALUE) {
                factor *= 1024.0;
            }
        }
        return factor;
    }

    /**
     * 新しいインスタンスを生成します
     */
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public void updateProgress(double progressBytes, double totalBytes) {
        // Both values are divided by the same factor, so their ratio is kept. With 2,500,000,000
        // of 5,000,000,000 bytes, the bar is set to 2,441,406 out of 4,882,812.
        double factor = getScaleFactor(totalBytes);
        int totalSize = (int) (totalBytes / factor);
        int progressSize = (int) (progressBytes / factor);

        Log.trace(progressBytes, totalBytes, progressSize);
        // The cast fails unless getDialog() yields a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // While nothing has been transferred, the bar animates instead of showing 0. Any nonzero
        // value switches it to determinate.
        if (progressBytes == 0) {
            dialog.setIndeterminate(true);
        } else {
            dialog.setIndeterminate(false);
        }
        // Max is set before progress because ProgressDialog clamps progress to the current max.
        dialog.setMax(totalSize);
        dialog.setProgress(progressSize);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext(), R.style.DialogTheme);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar starts indeterminate until the first updateProgress with nonzero bytes.
        dialog.setIndeterminate(true);

        if (getContext() != null) {
            Bundle args = getArguments();
            String message;
            if (args != null && args.containsKey(ARGS_MESSAGE_ID)) {
                message = getString(args.getInt(ARGS_MESSAGE_ID));
            } else {
                message = getContext().getString(R.string.sending);
            }
            dialog.setMessage(message);
        }
        // A null format hides the numeric current/max text, which in scaled units would not be
        // bytes.
        dialog.setProgressNumberFormat(null);
        setCancelable(false);
        return dialog;
    }
}
