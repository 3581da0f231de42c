/*
 * A dialog that lists the devices the host activity has found and connects to the one the user
 * taps. onCreateView inflates the body, which first shows a "failed to find devices" message.
 * Callers on any thread use refreshDeviceList to post loadDeviceList to the UI thread. It reads
 * the current list from the host BaseConnectActivity and shows either that message or a
 * DeviceListAdapter. A tap can save the item's title as the serial number preference, and then
 * asks the activity to connect. The host must be a BaseConnectActivity, or getConnectActivity
 * throws.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.MessageAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.SimpleDialog;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class DeviceListFragment extends SimpleDialog {

    private Switch constantlyUseSwitch;
    private DeviceListAdapter deviceAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.trace();
        final View body = inflater.inflate(R.layout.fragment_connect_w, container, false);
        initViews(body);
        return body;
    }

    private void initViews(View body) {
        // The link opens the Wi-Fi settings dialog under the tag "DIALOG_ID_CONNECT02", hosted by
        // the connect activity.
        body.findViewById(R.id.show_connect02).setOnClickListener(this::onConnect02Clicked);

        constantlyUseSwitch = (Switch) body.findViewById(R.id.use_constantly_digital_paper_switch);

        ListView deviceList = (ListView) body.findViewById(R.id.device_list);
        Context context = getContext();
        if (context != null) {
            // Until the first refresh the list holds only the message row with no click listener,
            // so taps do nothing; with no context it has no adapter at all.
            deviceList.setAdapter(new MessageAdapter(context, R.string.failed_to_find_devices));
        }
    }

    private void onConnect02Clicked(View v) {
        showConnect02Dialog();
    }

    public void refreshDeviceList() {
        Log.trace();
        if (null != getActivity()) {
            // If the fragment is detached, getActivity is null and the refresh is dropped rather
            // than queued.
            getActivity().runOnUiThread(this::loadDeviceList);
        }
    }

    private void loadDeviceList() {
        View body = getView();
        if (body != null) {
            ListView deviceList = (ListView) body.findViewById(R.id.device_list);
            Context context = getContext();
            if (context != null) {
                final List<DeviceListAdapter.Item> devices = getConnectActivity().getDevices();
                // With an empty list the message adapter comes back and the click listener is
                // cleared, so the message row cannot start a connection.
                if (devices.isEmpty()) {
                    deviceList.setAdapter(new MessageAdapter(context, R.string.failed_to_find_devices));
                    deviceList.setOnItemClickListener(null);
                } else {
                    // The click lambda captures this same devices list, so a tapped position
                    // indexes exactly the items the adapter shows.
                    deviceAdapter = new DeviceListAdapter(context, devices, null);
                    deviceList.setAdapter(deviceAdapter);
                    deviceList.setOnItemClickListener((parent, view, position, id) -> onDeviceItemClick(devices, parent, view, position, id));
                }
            }
        }
        // This runs even when the view or context was missing, on the adapter kept from an earlier
        // non-empty refresh, which may no longer be attached.
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private void onDeviceItemClick(final List<DeviceListAdapter.Item> devices, AdapterView<?> parent, View view, int position, long id) {
        Log.trace(parent, view, position, id);

        // The switch is read at tap time. When it is on, the tapped item's title is stored before
        // the connection starts.
        if (constantlyUseSwitch.isChecked()) {
            AppPreferences.setSerialNumber(getContext(),  devices.get(position).title);
        }
        connectToDevice(devices.get(position));
    }

    /**
     * Any other host, including null when detached, raises IllegalStateException, so callers must
     * only run while attached to a BaseConnectActivity.
     */
    private BaseConnectActivity getConnectActivity(){
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof BaseConnectActivity) {
            return (BaseConnectActivity) activity;
        } else {
            throw new IllegalStateException("Activity MUST extends BaseConnectActivity.");
        }
    }

    private void connectToDevice(DeviceListAdapter.Item device) {
        Log.trace(device);
        // The item's subtitle, detail and supportState are passed as the connection arguments, in
        // that order.
        getConnectActivity().connectByDeviceType(device.subtitle, device.detail, device.supportState);
    }

    private void showConnect02Dialog() {
        WifiSettingsDialog.newInstance().showInActivity(getConnectActivity(), "DIALOG_ID_CONNECT02");
    }


}
