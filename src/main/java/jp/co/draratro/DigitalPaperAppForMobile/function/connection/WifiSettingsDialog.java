/*
 * Builds a two-button alert from string resources: the positive button opens the system Wi-Fi
 * settings in a new task, and the negative one only closes the dialog.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;

/**
 * Tells the user how to put the phone on the reader's Wi-Fi network, and opens the Wi-Fi settings.
 */
public class WifiSettingsDialog extends BaseDialogFragment {

    /**
     * It takes no arguments, so the dialog is rebuilt the same way after re-creation.
     */
    public static WifiSettingsDialog newInstance() {
        return new WifiSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setMessage(R.string.wifi_settings_help)
                .setPositiveButton(R.string.to_wifi_setting, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
