package com.calrorex.sensor.view.parking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.SensorInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parking tab: one row per stored sensor with its left and right distance. The sensors measure
 * only while this tab is shown: parking is started for each on start, or on its first reading when
 * it connects later, and stopped on stop.
 */
public class ParkingFragment extends Fragment implements SensorBluetoothController.OnDeviceUpdatedListener, SensorInfoFilter.SensorInfoUpdateProcessor {

    /**
     * The filter calls back into onFilterSensorInfo with each sensor's previous and current
     * reading.
     */
    private final SensorInfoFilter sensorInfoFilter = new SensorInfoFilter(this);
    /**
     * Readings from GATT threads are posted here so the filter and the rows are only used on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Row views by device id.
     */
    private final Map<String, View> sensorRows = new HashMap<>();

    /**
     * Stored sensors that connected while the tab is started and wait for their connect-time
     * reading; GATT callbacks fill and empty it on their own threads.
     */
    private final Set<String> connectedSensors = Collections.synchronizedSet(new HashSet<String>());

    public ParkingFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking, container, false);
        LinearLayout layoutSensors = view.findViewById(R.id.layout_sensors);

        // onCreateView runs again when the view is recreated for the same fragment, and the old
        // rows belong to the discarded view.
        sensorRows.clear();
        for (CalrorexSensor sensor : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            View row = inflater.inflate(R.layout.item_parking_sensor, layoutSensors, false);
            ((TextView) row.findViewById(R.id.text_view_sensor)).setText(sensor.getDeviceName());
            // "-" stays until the sensor's first differing reading arrives.
            showDistances(row, "-", "-");
            layoutSensors.addView(row);
            // Keys are the device ids the controller callbacks use. With a duplicate id the later
            // row wins, and the earlier row keeps "-".
            sensorRows.put(sensor.getDeviceId(), row);
        }

        // The empty-list text shows only when there are no stored sensors.
        view.findViewById(R.id.text_view_no_sensors).setVisibility(sensorRows.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_parking);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The listener is registered before parking starts, so readings that follow the command
        // reach this tab.
        SensorBluetoothController.getInstance().registerUpdateListener(this);
        for (CalrorexSensor sensor : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            SensorBluetoothController.getInstance().setIsParkingForSensor(sensor.getDeviceId(), true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is unregistered first, so no reading is posted while the sensors are being
        // stopped.
        SensorBluetoothController.getInstance().unregisterUpdateListener(this);
        for (CalrorexSensor sensor : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            SensorBluetoothController.getInstance().setIsParkingForSensor(sensor.getDeviceId(), false);
        }
    }

    private void showDistances(View row, String left, String right) {
        ((TextView) row.findViewById(R.id.text_view_distance_left)).setText(getString(R.string.distance_left, left));
        ((TextView) row.findViewById(R.id.text_view_distance_right)).setText(getString(R.string.distance_right, right));
    }

    /**
     * Only readings that differ from the sensor's previous one redraw its row.
     */
    @Override
    public void onFilterSensorInfo(String deviceId, SensorInfo old, SensorInfo current) {
        View row = sensorRows.get(deviceId);
        // A reading from a sensor without a row is dropped, for example one stored after this view
        // was built.
        if (row == null || (old.getDistanceLeft() == current.getDistanceLeft() && old.getDistanceRight() == current.getDistanceRight())) {
            return;
        }
        showDistances(row, String.valueOf(current.getDistanceLeft()), String.valueOf(current.getDistanceRight()));
    }

    /**
     * GATT callbacks may arrive off the main thread, so the filter and the views are used on the
     * main looper only.
     */
    @Override
    public void onCalrorexSensorInfoReceived(final String btDevice, final SensorInfo info) {
        // A sensor that connected while the tab is shown is started on its connect-time reading:
        // only then are its services discovered and its reads done.
        if (connectedSensors.remove(btDevice)) {
            // This runs on the callback thread; only the filter and the views need the main
            // thread.
            SensorBluetoothController.getInstance().setIsParkingForSensor(btDevice, true);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment is detached, and getString in showDistances
                // needs it attached.
                if (isAdded()) {
                    sensorInfoFilter.filterSensorInfo(btDevice, info);
                }
            }
        });
    }

    @Override
    public void onCalrorexConnected(String btDevice) {
        // A stored sensor that connects while the tab is shown starts measuring like the others,
        // once it can take the command (see onCalrorexSensorInfoReceived).
        if (CalrorexSensorDAO.getInstance().getSensorForDeviceID(btDevice) != null) {
            // Devices that are not stored are ignored, so parking is never started for them.
            connectedSensors.add(btDevice);
        }
    }

    @Override
    public void onCalrorexConnectionFailed(String btDevice) {
        // Not required.
    }

    @Override
    public void onCalrorexDisconnected(String btDevice) {
        // Not required.
    }

    @Override
    public void onCalrorexInfoRecieved(String btDevice, DeviceInfo deviceInfo) {
        // Not required.
    }
}
