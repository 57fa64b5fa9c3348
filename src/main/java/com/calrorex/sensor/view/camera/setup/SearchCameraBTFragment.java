/*
 * Scans over BLE for devices whose names contain the camera prefix, lists them, and on a tap
 * connects to the chosen one. Scanning runs from onStart to onStop. The connecting flag, set on
 * tap, ignores further taps and disables every row until a 7-second timeout reports failure or a
 * successful connection is handed over. After a connection it waits three seconds, drops all
 * camera Bluetooth links, and passes the device address and name with a new DeviceInfo to the
 * setup manager.
 */
package com.calrorex.sensor.view.camera.setup;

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
import com.calrorex.sensor.controller.bluetooth.CameraBluetoothController;
import com.calrorex.sensor.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchCameraBTFragment extends Fragment implements
        BLEScannerController.BLEScannerListener,
        CameraBluetoothController.OnDeviceUpdatedListener,
        AdapterView.OnItemClickListener {

    /**
     * Matched with contains, so the prefix may appear anywhere in the advertised name.
     */
    private static final String CAMERA_NAME_PREFIX = "LPS";
    /**
     * Milliseconds the connection attempt may take before the timeout runnable reports failure.
     */
    private static final int CONNECT_BT_TIMEOUT = 7000;

    /**
     * Backing list of the adapter; it only grows, and duplicates are rejected by equals, which for
     * BluetoothDevice compares hardware addresses.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    private CameraListAdapter mCamerasAdapter;
    private ProgressBar mLoadingBar;
    private ListView mListView;
    private ISetupManager setupManager;

    /**
     * True from a tap until either the timeout or the delayed handover clears it; the adapter's
     * isEnabled and onItemClick both read it.
     */
    private AtomicBoolean connecting = new AtomicBoolean();

    /**
     * Runs the connect timeout, which a connection or onDestroy cancels.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Captured on tap and read by the delayed handover in onCameraBTConnected.
     */
    private String deviceID;
    private String deviceName;

    public SearchCameraBTFragment() {
        connecting.set(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_camera_bt, container, false);

        mListView = view.findViewById(R.id.list_view_camera_bts);
        mLoadingBar = view.findViewById(R.id.progress_bar_loading);
        mCamerasAdapter = new CameraListAdapter(getContext(), R.layout.item_add_sensor, devices);
        mListView.setAdapter(mCamerasAdapter);
        mListView.setOnItemClickListener(this);

        return view;
    }

    public SearchCameraBTFragment setSetupManager(ISetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Spinner and disabled list only while nothing has been found; devices kept from an
        // earlier start are shown immediately.
        setSearching(devices.isEmpty());

        CameraBluetoothController.getInstance().registerDeviceUpdateListener(this);

        BLEScannerController.getInstance().registerListener(this);
        // The scan is stopped and started again on every start, with BlockBLEScanning cleared in
        // between.
        BLEScannerController.getInstance().stopScan(getContext());
        BLEScannerController.getInstance().BlockBLEScanning = false;
        BLEScannerController.getInstance().startScan(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();

        CameraBluetoothController.getInstance().unregisterDeviceUpdateListener(this);

        BLEScannerController.getInstance().unregisterListener(this);
        // Stops scanning and callbacks while the fragment is not visible; onStart restarts both.
        BLEScannerController.getInstance().stopScan(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot run against a destroyed fragment.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    public void setSearching(boolean isSearching) {
        if (isSearching) {
            // Disabling the list while searching blocks taps until at least one device is listed.
            mListView.setEnabled(false);
            mLoadingBar.setVisibility(View.VISIBLE);
        } else {
            mListView.setEnabled(true);
            mLoadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Unnamed devices become an empty string, which never contains the prefix, so they are
        // skipped without a null check on contains.
        String deviceName = device.getName() == null ? "" : device.getName();

        if (!deviceName.contains(CAMERA_NAME_PREFIX)) {
            return;
        }

        // The first accepted device also hides the spinner and enables the list.
        if (!devices.contains(device)) {
            devices.add(device);
            mCamerasAdapter.notifyDataSetChanged();
            setSearching(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A second tap during an attempt is ignored, so only one connection and one timeout run at
        // a time.
        if (connecting.get()) return;

        if (setupManager == null) {
            if (getActivity() instanceof ISetupManager) {
                setupManager = (ISetupManager) getActivity();
            }
        }

        System.out.println("Connecting to camera BT");

        mLoadingBar.setVisibility(View.VISIBLE);
        connecting.set(true);

        // ID and name are taken from the same list position as the connect call, before any later
        // device can shift the list.
        CameraBluetoothController.getInstance().connectNewCameraBT(getContext(), devices.get(position));
        deviceID = devices.get(position).getAddress();
        deviceName = devices.get(position).getName();

        // Example: tap at 0 ms with no connection, and at 7000 ms the toast shows and rows
        // re-enable; connect at 2000 ms instead cancels this and hands over at 5000 ms.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connecting.get()) {
                    Toast.makeText(getContext(),
                            R.string.connection_to_camera_bt_failed, Toast.LENGTH_SHORT).show();

                    mLoadingBar.setVisibility(View.GONE);
                    connecting.set(false);
                }
            }
        }, CONNECT_BT_TIMEOUT);

    }

    /**
     * Failures are left to the timeout, which reports them once the 7 seconds pass.
     */
    @Override
    public void onCameraBTConnectionFailed(String deviceID) {

    }

    @Override
    public void onCameraBTConnected(String deviceID) {
        // The connection came, so the pending timeout must not report it as failed.
        timeoutHandler.removeCallbacksAndMessages(null);

        // Posted to the main looper so the toast shows from whichever thread delivers the
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(),
                        R.string.connected_to_camera_bt, Toast.LENGTH_LONG).show();
            }
        });


        // hand over to the setup manager after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connecting stays true through the three-second wait, so rows remain disabled
                // until the handover runs.
                connecting.set(false);
                mLoadingBar.setVisibility(View.GONE);

                // No manager means the tap found neither a setter value nor an ISetupManager
                // activity, so the attempt is reported as failed.
                if (setupManager == null) {
                    Toast.makeText(getContext(),
                            R.string.connection_to_camera_bt_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // All camera Bluetooth links are dropped before the next step is told about
                    // the selected device.
                    CameraBluetoothController.getInstance().disconnectAll();
                    setupManager.onCameraBTSelected(deviceID, deviceName, new DeviceInfo());
                }
            }
        }, 3000);


    }

    @Override
    public void onCameraBTDisconnected(String deviceID) {

    }

    @Override
    public void onCameraBTInfoReceived(String deviceID, DeviceInfo deviceInfo) {
    }

    /**
     * Rows show the device name; isEnabled greys out every row during a connection attempt.
     */
    private class CameraListAdapter extends ArrayAdapter<BluetoothDevice> {

        public CameraListAdapter(Context context, int resource, List<BluetoothDevice> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates item_add_tap_button on each call; the constructor resource and convertView
            // are not used.
            View rowView = inflater.inflate(R.layout.item_add_tap_button, parent, false);

            BluetoothDevice device = getItem(position);
            TextView textView = rowView.findViewById(R.id.text_view_sensor);
            textView.setText(device.getName());

            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            return !connecting.get();
        }
    }
}
