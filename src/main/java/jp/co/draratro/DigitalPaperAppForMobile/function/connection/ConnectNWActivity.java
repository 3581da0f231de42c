/*
 * Device chooser that lists devices found on the network by the base class's search, which runs
 * only between onResume and onPause. Each onDeviceAdded rebuilds the whole list from getDevices()
 * on the UI thread. onDeviceListCleared swaps in a failure message and turns clicks off again.
 * Tapping a device can store its title as the serial number when the switch is on, then connects
 * through connectByDeviceType.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.MessageAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class ConnectNWActivity extends BaseConnectActivity {

    /**
     * Null until the first onDeviceAdded. Clicks are wired only together with it, so getItem never
     * runs on a null adapter.
     */
    private DeviceListAdapter adapter;


    /**
     * Starts with the "failed to find devices" message; onDeviceAdded later swaps in the device
     * list.
     */
    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.connect_to_devices);
        ListView listView = findViewById(R.id.device_list);
        // A failure message is shown until the search adds a device.
        listView.setAdapter(new MessageAdapter(this, R.string.failed_to_find_devices));

        View wifiSettings = findViewById(R.id.wifi_setting_on_devices);
        wifiSettings.setOnClickListener(this::onWifiSettingClick);
    }

    private void loadDeviceList() {
        final ListView listView = findViewById(R.id.device_list);
        // The whole list is re-read from the base class on each addition instead of appending just
        // the one item.
        List<DeviceListAdapter.Item> items = getDevices();
        adapter = new DeviceListAdapter(this, items, null);
        listView.setAdapter(adapter);
        // Item clicks exist only while the device adapter is shown.
        listView.setOnItemClickListener(this::onDeviceItemClick);
        adapter.notifyDataSetChanged();
    }

    private void onWifiSettingClick(View view) {
        showWifiSettingsDialog();
    }

    /**
     * position indexes the items the adapter shows, even if the search has found more since.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.trace(parent, view, position, id);
        Switch swc = findViewById(R.id.use_constantly_digital_paper_switch);
        // When the switch is on, the tapped device's title is saved with
        // AppPreferences.setSerialNumber before connecting.
        if (swc.isChecked()) {
            AppPreferences.setSerialNumber(
                    this.getApplicationContext(),
                    adapter.getItem(position).title);
        }

        connectToDevice(adapter.getItem(position));
    }

    private void connectToDevice(DeviceListAdapter.Item item) {
        Log.trace(item);

        // The subtitle is passed as the serial and the detail as the host, the same positions
        // ConnectActivity uses.
        connectByDeviceType(item.subtitle, item.detail, item.supportState);
    }

    @Override
    protected void onDeviceAdded(DeviceListAdapter.Item item) {
        Log.trace(item);
        // Posted with runOnUiThread, because views may be changed only on the UI thread.
        runOnUiThread(this::loadDeviceList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_nw);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // handle arrow click here
                finish(); // close this activity and return to previous activity (if there is any)
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * アプリがバックグラウンドに入る場合
     * - NW 接続をストップ
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Searching stops in the background. onResume starts it again.
        stopDeviceSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startDeviceSearch();
    }

    /**
     * Resets the list to the failure message and disables item clicks until the next
     * onDeviceAdded.
     */
    @Override
    protected void onDeviceListCleared() {
        ListView listView = findViewById(R.id.device_list);
        // Swapping in the message adapter also makes the old device adapter unreachable from the
        // view.
        listView.setAdapter(new MessageAdapter(this, R.string.failed_to_find_devices));
        listView.setOnItemClickListener(null);
    }
}
