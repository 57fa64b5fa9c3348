/*
 * Scans over BLE for Tap Buttons not yet stored locally, lists them, and connects to the one the
 * user taps. onStart registers this fragment with the scanner and the Bluetooth controller and
 * starts a scan. onDeviceFound fills the shared devices list that backs the adapter. onItemClick
 * starts a connection, and once onTapButtonInfoRecieved delivers info for a button that is still
 * unregistered, the choice is passed to the SetupManager.
 */
package com.calrorex.sensor.view.tapbutton.setup;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexTapButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user search over BLE for a Tap Button that is not yet registered.
 */
public class SearchTapButtonFragment extends Fragment implements AdapterView.OnItemClickListener, TapButtonBluetoothController.OnDeviceUpdatedListener, BLEScannerController.BLEScannerListener {
    private ListView mListView;
    private ProgressBar mLoadingBar;
    private TextView mTextViewSearching;
    private TapButtonListAdapter mTapButtonsAdapter;

    private SetupManager setupManager;

    /**
     * Backs the list adapter directly, so a position in the ListView equals an index here; the
     * list is kept across onStop and onStart.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_search_tap_button, container, false);

        mListView = result.findViewById(R.id.list_view_tap_buttons);
        mLoadingBar = result.findViewById(R.id.progress_bar_loading);
        mTextViewSearching = result.findViewById(R.id.text_view_searching);

        mTapButtonsAdapter = new TapButtonListAdapter(getContext(), R.layout.item_add_sensor, devices);
        mListView.setAdapter(mTapButtonsAdapter);
        mListView.setOnItemClickListener(this);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the spinner only while nothing has been found, so returning to this screen with
        // buttons already found keeps the list usable.
        setSearching(devices.isEmpty());
        TapButtonBluetoothController.getInstance().registerDeviceUpdateListener(this);
        BLEScannerController.getInstance().registerListener(this);
        BLEScannerController.getInstance().BlockBLEScanning = false;
        BLEScannerController.getInstance().startScan(getContext());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are removed in onStop, the counterpart of onStart where they are added.
        TapButtonBluetoothController.getInstance().unregisterDeviceUpdateListener(this);
        BLEScannerController.getInstance().unregisterListener(this);
    }

    /**
     * true disables the list and shows the spinner and searching text; false does the reverse.
     */
    public void setSearching(boolean state) {
        if (state) {
            mListView.setEnabled(false);
            mLoadingBar.setVisibility(View.VISIBLE);
            mTextViewSearching.setVisibility(View.VISIBLE);
        } else {
            mListView.setEnabled(true);
            mLoadingBar.setVisibility(View.GONE);
            mTextViewSearching.setVisibility(View.GONE);
        }
    }

    public SearchTapButtonFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    /**
     * Only the progress bar is shown and the list stays enabled; the outcome arrives through the
     * connection callbacks below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        mLoadingBar.setVisibility(View.VISIBLE);
        final BluetoothDevice selectedDevice = devices.get(position);
        TapButtonBluetoothController.getInstance().connectNewTapButton(getContext(), selectedDevice);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Accepts a device only if its name contains BUTTON in any letter case, it is not already
        // listed, and no stored Tap Button uses its address. For example, a device named
        // tap-button passes unless its address is already saved, and repeated scan reports of one
        // device add a single row.
        if (device.getName() != null && device.getName().toUpperCase().contains("BUTTON") && !devices.contains(device) && CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(device.getAddress()) == null) {
            devices.add(device);
            mTapButtonsAdapter.notifyDataSetChanged();
            // The first accepted device ends the searching state and enables the list.
            setSearching(false);

        }
    }

    @Override
    public void onTapButtonConnected(String deviceID) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.connected_to_tap_button, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disconnects the failed device and re-enables the list so the user can pick again.
     */
    @Override
    public void onTapButtonConnectionFailed(final String deviceID) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TapButtonBluetoothController.getInstance().disconnectTapButton(deviceID);
                setSearching(false);
                Toast.makeText(getContext(), R.string.connection_to_tap_button_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onTapButtonDisconnected(String deviceID) {

    }

    @Override
    public void onTapButtonInfoRecieved(String deviceID, DeviceInfo deviceInfo) {
        // Checks the stored buttons again by device id, so info for an already registered button
        // is ignored.
        boolean foundDevice = false;
        for (CalrorexTapButton tapButton : CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons()) {
            if (deviceID.equals(tapButton.getDeviceId())) {
                foundDevice = true;
                break;
            }
        }

        if (!foundDevice) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSearching(false);
                }
            });
            // The name is looked up by address among the scanned devices. The list holds no
            // duplicates, so at most one entry matches, and Unknown remains if none does.
            String deviceName = "Unknown";
            for (BluetoothDevice device : devices) {
                if (deviceID.equals(device.getAddress())) {
                    deviceName = device.getName();
                }
            }
            // Called on the thread that delivered this callback, not posted to the UI thread like
            // the state change above.
            setupManager.onTapButtonSelected(deviceID, deviceName, deviceInfo);
        }

    }

    @Override
    public void onTapButtonStateChanged(String deviceID, String state) {
        //not used
    }


    private class TapButtonListAdapter extends ArrayAdapter<BluetoothDevice> {

        public TapButtonListAdapter(Context context, int resource, List<BluetoothDevice> objects) {
            super(context, resource, objects);
        }

        /**
         * Inflates a fresh row on each call and shows the device's name, which passed the non-null
         * check in onDeviceFound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View result = inflater.inflate(R.layout.item_add_tap_button, parent, false);

            TextView textViewSensorName = result.findViewById(R.id.text_view_sensor);
            textViewSensorName.setText(getItem(position).getName());

            return result;
        }
    }
}
