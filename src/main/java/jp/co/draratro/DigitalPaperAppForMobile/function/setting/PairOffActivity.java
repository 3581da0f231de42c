/*
 * Lists the paired devices, taken from the keys in ClientKeyStore, and lets the user remove a
 * pairing or set or clear the default device, whose serial number is kept in AppPreferences. A row
 * click records the device in selectedDevice and opens a two-item menu: the first item asks to
 * confirm removal, and the second changes the default at once. Confirming removal deletes the key
 * and the save-to settings, and each change rebuilds the list through loadDeviceList. The dialog
 * callbacks share selectedDevice, so it must stay set from the menu until the confirmation is
 * answered.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ListDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * ペアリング解除画面
 */
public class PairOffActivity extends BaseDialogActivity implements ListDialogFragment.ListDialogListener {

    private static final String DIALOG_ID_PAIR_OFF = "DIALOG_ID_PAIR_OFF";
    private static final String DIALOG_ID_PAIR_OFF_COMPLETE = "DIALOG_ID_PAIR_OFF_COMPLETE";
    private static final String DIALOG_ID_ITEM_MENU_UNREGISTER = "DIALOG_ID_ITEM_MENU_UNREGISTER";
    private static final String DIALOG_ID_ITEM_MENU_REGISTER = "DIALOG_ID_ITEM_MENU_REGISTER";

    /**
     * Device chosen from the list, kept across the menu and confirmation dialogs and reset to null
     * once a flow ends.
     */
    private String selectedDevice;
    private final List<DeviceListAdapter.Item> deviceItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_off);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {

        // ActionBar
        setTitle(R.string.pair_off);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadDeviceList();
    }

    /**
     * Example: default A with keys A and B gives a default section with A, then an other section
     * with B; with no default and keys A and B, one section lists both.
     */
    private void loadDeviceList() {
        String defaultDpma = AppPreferences.getSerialNumber(getApplicationContext());
        deviceItems.clear();
        ListView listView = findViewById(R.id.device_list);
        List<String> registeredKeys = ClientKeyStore.getRegisteredKeys(getApplicationContext());
        if (defaultDpma == null) {
            // デフォルトDigital Paper未設定
            deviceItems.add(new DeviceListAdapter.SectionItem(getString(R.string.digital_paper)));
            // An empty key store shows a placeholder row under the section.
            if (ClientKeyStore.hasRegisteredKeys(this)) {
                for (String key : registeredKeys) {
                    deviceItems.add(new DeviceListAdapter.DeviceItem(toDisplayName(key), key, "dummy value", AccessPointConnector.SupportState.Support));
                }
            } else {
                deviceItems.add(new DeviceListAdapter.EmptyItem());
            }
        } else {
            // デフォルトDigital Paper設定済み
            deviceItems.add(new DeviceListAdapter.SectionItem(getString(R.string.default_digital_paper)));
            deviceItems.add(new DeviceListAdapter.DeviceItem(toDisplayName(defaultDpma), defaultDpma, "dummy value", AccessPointConnector.SupportState.Support));
            deviceItems.add(new DeviceListAdapter.SectionItem(getString(R.string.other_digital_paper)));
            // With one key or fewer, the other section shows a placeholder row instead.
            if (registeredKeys.size() > 1) {
                for (String key : registeredKeys) {
                    if (!defaultDpma.equals(key)) {
                        deviceItems.add(new DeviceListAdapter.DeviceItem(toDisplayName(key), key, "dummy value", AccessPointConnector.SupportState.Support));
                    }
                }
            } else {
                deviceItems.add(new DeviceListAdapter.EmptyItem());
            }
        }
        // A click on a device row passes its name to showDeviceMenu.
        listView.setAdapter(new DeviceListAdapter(this, deviceItems, this::showDeviceMenu));
    }

    /**
     * Keys are shown unchanged.
     */
    private String toDisplayName(String ssid) {
        return ssid;
    }

    private void showDeviceMenu(String name) {
        String ssid = AppPreferences.getSerialNumber(getApplicationContext());
        selectedDevice = name;
        String tag;
        ListDialogFragment dialog;
        // Both menus list removal first (item 0) and the default toggle second (item 1), and
        // onItemSelected relies on that order.
        if (name.equals(ssid)) {
            // 選択したDigital Paperがデフォルトに登録されている場合
            tag = DIALOG_ID_ITEM_MENU_UNREGISTER;
            String[] itemsArray = {
                    getString(R.string.remove_pairing_data),
                    getString(R.string.unregister_default_digital_paper)
            };
            dialog = ListDialogFragment.newInstance(DIALOG_ID_ITEM_MENU_UNREGISTER, ssid, itemsArray, true);
        } else {
            // 選択したDigital Paperがデフォルトに登録されていない場合
            tag = DIALOG_ID_ITEM_MENU_REGISTER;
            String[] itemsArray = {
                    getString(R.string.remove_pairing_data),
                    getString(R.string.register_default_digital_paper)
            };
            dialog = ListDialogFragment.newInstance(DIALOG_ID_ITEM_MENU_REGISTER, name, itemsArray, true);
        }
        dialog.showInActivity(this, tag);
    }

    private void confirmPairOff() {
        //ペアリング解除確認ダイアログ
        showMessageDialogAsync(
                DIALOG_ID_PAIR_OFF,
                getString(R.string.pair_off_confirm, toDisplayName(selectedDevice)),
                getString(R.string.release),
                getString(R.string.cancel));
    }

    @Override
    public void onPositiveClick(String tag) {
        Log.trace(tag);
        switch (tag) {
            // Confirmed removal: the key and save-to settings of the device are dropped, and the
            // default serial number is cleared if the device was the default.
            case DIALOG_ID_PAIR_OFF:
                ClientKeyStore.removeKey(this, selectedDevice);
                AppPreferences.clearSaveTo(this, selectedDevice);
                if (selectedDevice.equals(AppPreferences.getSerialNumber(getApplicationContext()))) {
                    AppPreferences.setSerialNumber(getApplicationContext(), null);
                }
                // Rebuilt so the removed device disappears; selectedDevice is reset afterwards so
                // the next menu starts fresh.
                loadDeviceList();
                selectedDevice = null;
                //ペアリング正常完了ダイアログ
                showPairOffComplete();
                break;
            // The completion message needs no action when acknowledged.
            case DIALOG_ID_PAIR_OFF_COMPLETE:
                break;
            default:
                super.onPositiveClick(tag);
                break;
        }
    }

    private void showPairOffComplete() {
        showCancelableMessageDialogAsync(
                DIALOG_ID_PAIR_OFF_COMPLETE,
                getString(R.string.pair_off_complete),
                false);
    }

    @Override
    public void onNegativeClick(String tag) {
        Log.trace(tag);
        switch (tag) {
            case DIALOG_ID_PAIR_OFF:
                // Cancelling the confirmation ends the flow with nothing changed.
                selectedDevice = null;
                break;
            default:
                super.onNegativeClick(tag);
                break;
        }
    }

    @Override
    public void onItemSelected(String tag, int itemNumber) {
        switch (tag) {
            case DIALOG_ID_ITEM_MENU_UNREGISTER:
                // Item 0 returns early, so selectedDevice stays set until the confirmation is
                // answered.
                if (itemNumber == 0) {
                    confirmPairOff();
                    return;
                }
                // Item 1 on the default device's menu clears the default.
                AppPreferences.setSerialNumber(getApplicationContext(), null);
                break;
            case DIALOG_ID_ITEM_MENU_REGISTER:
                if (itemNumber == 0) {
                    confirmPairOff();
                    return;
                }
                // Item 1 on another device's menu makes that device the default in place of any
                // earlier one.
                AppPreferences.setSerialNumber(getApplicationContext(), selectedDevice);
                break;
            default:
                return;
        }
        // Both default changes move rows between sections, so the list is rebuilt.
        loadDeviceList();
        selectedDevice = null;
    }
}
