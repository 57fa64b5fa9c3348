/*
 * The device list first takes the devices the BLE scanner has already found, then grows as
 * onDeviceFound reports more. Both paths use the same filter. Tapping a row asks
 * SensorBluetoothController to connect. When device info arrives for an address with no stored
 * sensor, the id, name and info go to SetupManager.onSensorSelected. Bluetooth and scanner
 * listeners are only registered between onStart and onStop.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.SensorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists nearby devices named CALROREX that have not been set up yet. Tapping one connects over
 * Bluetooth, and the setup goes on once the device info is received.
 */
public class SearchSensorFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        SensorBluetoothController.OnDeviceUpdatedListener, BLEScannerController.BLEScannerListener {

    private ListView mListView;
    private SensorListAdapter mSensorAdapter;
    private SetupManager setupManager;
    /**
     * Created in the constructor, so it outlives a recreated view. It is also the list the adapter
     * shows.
     */
    private List<BluetoothDevice> devices;
    private ProgressBar mLoadingBar;
    private TextView mTextViewSearching;

    public SearchSensorFragment() {
        devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_sensor, container, false);

        mListView = view.findViewById(R.id.list_view_sensors);
        mLoadingBar = view.findViewById(R.id.progress_bar_loading);
        mTextViewSearching = view.findViewById(R.id.text_view_searching);

        mSensorAdapter = new SensorListAdapter(getContext(), R.layout.item_add_sensor, devices);
        mListView.setAdapter(mSensorAdapter);
        mListView.setOnItemClickListener(this);

        // Replays the devices the scanner already knows through the normal filter. The signal
        // strength and scan record are not used.
        for (BluetoothDevice device : BLEScannerController.getInstance().getDevices().values()) {
            onDeviceFound(device, 0, null);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The searching state is shown only while no device has been found yet.
        setSearching(devices.isEmpty());
        SensorBluetoothController.getInstance().registerUpdateListener(this);
        BLEScannerController.getInstance().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SensorBluetoothController.getInstance().unregisterUpdateListener(this);
        BLEScannerController.getInstance().unregisterListener(this);
    }

    public void setSearching(boolean isSearching) {
        if (isSearching) {
            // The list cannot be tapped while the search indicator is visible.
            mListView.setEnabled(false);
            mLoadingBar.setVisibility(View.VISIBLE);
            mTextViewSearching.setVisibility(View.VISIBLE);
        } else {
            mListView.setEnabled(true);
            mLoadingBar.setVisibility(View.GONE);
            mTextViewSearching.setVisibility(View.GONE);
        }
    }

    public SearchSensorFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Only the loading bar is shown while connecting; the list stays enabled.
        mLoadingBar.setVisibility(View.VISIBLE);
        SensorBluetoothController.getInstance().connectNewSensor(getContext(), devices.get(position));
    }

    @Override
    public void onCalrorexConnected(String deviceId) {
        // The toast is posted to the main looper so it appears on the main thread, whatever thread
        // the callback runs on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.connected_to_calrorex, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCalrorexDisconnected(String deviceId) {

    }

    @Override
    public void onCalrorexConnectionFailed(String deviceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failed connection hides the searching state, so the user can tap another
                // device.
                setSearching(false);
                Toast.makeText(getContext(), R.string.connection_to_calrorex_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCalrorexSensorInfoReceived(String id, SensorInfo sensorInfo) {

    }

    @Override
    public void onCalrorexInfoRecieved(String deviceId, DeviceInfo deviceInfo) {
        // Check if this device already has been registered
        List<CalrorexSensor> sensors = CalrorexSensorDAO.getInstance().getCalrorexSensors();
        for (CalrorexSensor sensor : sensors) {
            // Device ids are compared with stored sensor ids, so a device that is already set up
            // never reaches SetupManager.
            if (deviceId.equals(sensor.getDeviceId())) {
                // If the sensor has already been setup
                // we just ignore it.
                return;
            }
        }

        // Hide loading bar
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSearching(false);
            }
        });

        // Takes the name of the listed device whose address matches the id, and stays "Unknown"
        // when none does.
        String deviceName = "Unknown";
        for (BluetoothDevice dev : devices) {
            if (deviceId.equals(dev.getAddress())) {
                deviceName = dev.getName();
            }
        }

        // Called on the callback's own thread, not posted to the main thread.
        setupManager.onSensorSelected(deviceId, deviceName, deviceInfo);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Add this Bluetooth Device to the sensor list
        if (device.getName() != null && device.getName().toUpperCase().contains("CALROREX")) {
            // BluetoothDevice equality compares addresses, so a device reported twice is listed
            // once.
            if (!devices.contains(device)) {
                // Check if the sensor already has been setup
                if (CalrorexSensorDAO.getInstance().getSensorForDeviceID(device.getAddress()) == null) {
                    devices.add(device);
                    mSensorAdapter.notifyDataSetChanged();
                    // The first accepted device ends the searching state.
                    setSearching(false);
                }
            }
        }
    }

    /**
     * Shows one row per device with its Bluetooth name, inflating a new view on every call.
     */
    private class SensorListAdapter extends ArrayAdapter<BluetoothDevice> {
        public SensorListAdapter(Context context, int resource, List<BluetoothDevice> sensors) {
            super(context, resource, sensors);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.item_add_sensor, parent, false);

            BluetoothDevice sensor = getItem(position);

            TextView textViewSensor = view.findViewById(R.id.text_view_sensor);
            textViewSensor.setText(sensor.getName());

            return view;
        }
    }
}
