/*
 * Lists the sensors stored on the phone, shows each one's battery level, and lets the user delete
 * them. The list adapter is built on the list returned by CalrorexSensorDAO, and every event
 * redraws the rows with notifyDataSetChanged. A delete runs as a chain of callbacks. The row's
 * delete icon shows the progress dialog and asks SensorNetworkController to delete the sensor on
 * the server. onSensorDeleted then asks UserNetworkController to unlink the sensor from the
 * current user and removes it locally. onUserSensorDeleted disconnects the sensor, saves and
 * closes the dialog. onError ends the chain early, except for a server 404 on the delete.
 */
package com.calrorex.sensor.view.sensor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.SensorNetworkController;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;
import com.calrorex.sensor.model.SensorInfo;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.WifiUtils;

import java.util.List;

/**
 * Lists the sensors held by CalrorexSensorDAO and deletes them on the server first, then for the
 * user, before removing them locally; it also refreshes battery rows when Bluetooth reports new
 * device info.
 */
public class SensorsFragment extends Fragment
        implements View.OnClickListener, SensorBluetoothController.OnDeviceUpdatedListener, SensorNetworkController.SensorNetworkListener, UserNetworkController.UserNetworkListener {

    private ListView mListView;
    private SensorListAdapter mSensorListAdapter;
    /**
     * ArrayAdapter keeps the list object it was given at creation. The rows therefore only reflect
     * changes made inside that object, not a new list assigned to this field.
     */
    private List<CalrorexSensor> sensors;
    /**
     * Shown when a delete starts. Dismissed only in onUserSensorDeleted or in the non-404 branch
     * of onError.
     */
    private ProgressDialog progressDialog;
    /**
     * One controller of each kind per view. The listeners point at this fragment from onCreateView
     * until onDestroyView.
     */
    private SensorNetworkController sensorNetworkController;
    private UserNetworkController userNetworkController;

    public SensorsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensors, container, false);

        mListView = view.findViewById(R.id.list_view_sensors);
        // The rows are drawn from this list, in its order.
        sensors = CalrorexSensorDAO.getInstance().getCalrorexSensors();
        mSensorListAdapter = new SensorListAdapter(getContext(), R.layout.item_delete_sensor, sensors);
        mListView.setAdapter(mSensorListAdapter);

        setHasOptionsMenu(true);
        // The add button is handled by this fragment's onClick, which opens AddSensorActivity.
        view.findViewById(R.id.fab_button_add).setOnClickListener(this);

        sensorNetworkController = new SensorNetworkController();
        userNetworkController = new UserNetworkController();
        sensorNetworkController.setSensorNetworkListener(this);
        userNetworkController.setUserNetworkListener(this);

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        // A tap outside the dialog does not close it, so it stays up until the delete chain
        // reaches an end.
        progressDialog.setCanceledOnTouchOutside(false);



        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bluetooth updates are only received between onStart and onStop, so battery rows refresh
        // only while the screen is visible.
        SensorBluetoothController.getInstance().registerUpdateListener(this);
        // Redraws to pick up sensor changes made while the fragment was stopped.
        mSensorListAdapter.notifyDataSetChanged();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_manage_sensors);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        SensorBluetoothController.getInstance().unregisterUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers that arrive after the screen is gone are dropped; a later delete of the same
        // sensor gets the server's 404 and finishes it.
        sensorNetworkController.setSensorNetworkListener(null);
        userNetworkController.setUserNetworkListener(null);
    }

    @Override
    public void onClick(View v) {
        // The only view wired to this listener is the add button, so any click here opens the add
        // screen.
        startActivity(new Intent(getContext(), AddSensorActivity.class));
    }

    /**
     * Second step of a delete: once the server has removed the sensor, unlink it from the current
     * user, then drop it locally and persist on the main thread, where the rows refresh.
     */
    @Override
    public void onSensorDeleted(String sensorId) {
        // The sensor is looked up before the DAO removes it below, so both the unlink request and
        // the local delete get the same object.
        final CalrorexSensor sensor = CalrorexSensorDAO.getInstance().getSensorForDeviceID(sensorId);
        User user = UserDAO.getInstance().getCurrentUser(getContext());

        // The unlink request goes out before the local removal. Its answer arrives at
        // onUserSensorDeleted or onError.
        userNetworkController.removeSensorFromUser(user, sensor);
        // The DAO change and the adapter refresh are posted to the main thread, because the
        // adapter and its rows must only be touched there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CalrorexSensorDAO.getInstance().deleteSensor(sensor);
                // Persisting right after the delete means a restart does not bring the sensor
                // back, even if the unlink step later fails.
                CalrorexSensorDAO.getInstance().saveAll(getContext());
                mSensorListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onUserSensorDeleted(final String sensorId) {
        // The sensor is gone on the server and for the user, so its Bluetooth link is closed as
        // well.
        SensorBluetoothController.getInstance().disconnectSensor(sensorId);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CalrorexSensorDAO.getInstance().saveAll(getContext());


                mSensorListAdapter.notifyDataSetChanged();
                // Closing the dialog here marks the normal end of a delete.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onError(String requestType, String id, int statusCode, final String message) {
        // A 404 on the delete request means the server no longer has the sensor, so the chain goes
        // on as if the delete had worked. For example, a sensor removed on the server earlier, but
        // never unlinked, gets past this step on the next attempt.
        if (statusCode == 404 && requestType.equals(SensorNetworkController.REQUEST_DELETE_SENSOR)) {
            onSensorDeleted(id);
        } else {
            // Every other failure, including one from the unlink step, shows a toast and reloads
            // the DAO from storage before redrawing and closing the dialog.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.delete_calrorex_failed, Toast.LENGTH_SHORT).show();
                    CalrorexSensorDAO.getInstance().loadAll(getContext());
                    mSensorListAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onCalrorexConnected(String deviceId) {
    }

    @Override
    public void onCalrorexDisconnected(String deviceId) {

    }

    @Override
    public void onCalrorexConnectionFailed(String deviceId) {
        // A failed connection is also torn down explicitly, so the controller is not left holding
        // it.
        SensorBluetoothController.getInstance().disconnectSensor(deviceId);
    }

    @Override
    public void onCalrorexSensorInfoReceived(String id, SensorInfo info) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // New sensor readings only require a redraw, because rows read their data from the
                // sensor objects.
                mSensorListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCalrorexInfoRecieved(String deviceId, DeviceInfo info) {
        // The sensors are fetched again before the redraw that shows the new battery level.
        sensors = CalrorexSensorDAO.getInstance().getCalrorexSensors();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSensorListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * These user and sensor callbacks are not used on this screen; they exist only because the
     * listener interfaces require them.
     */
    @Override
    public void onUserRegistered(User user) {

    }

    @Override
    public void onUserLoggedIn(User user) {

    }

    @Override
    public void onUserLoggedOut(String id) {

    }

    @Override
    public void onUserTapButtonAdded(String id) {

    }

    @Override
    public void onUserTapButtonDeleted(String id) {

    }

    @Override
    public void onSensorAdded(String id) {

    }

    @Override
    public void onUserSensorAdded(String id) {

    }

    @Override
    public void onSensorFetched(CalrorexSensor sensor) {

    }

    @Override
    public void onUserDeleted(String id) {

    }

    /**
     * Builds one row per sensor, inflating a new view on every call instead of reusing
     * convertView.
     */
    private class SensorListAdapter extends ArrayAdapter<CalrorexSensor> {

        public SensorListAdapter(Context context, int resource, List<CalrorexSensor> sensors) {
            super(context, resource, sensors);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.item_delete_sensor, parent, false);

            final CalrorexSensor calrorexSensor = getItem(position);
            final DeviceInfo deviceInfo = calrorexSensor.getDeviceInfo();

            TextView textViewSensor = view.findViewById(R.id.text_view_sensor);
            TextView textViewSensorDetail = view.findViewById(R.id.text_view_sensor_detail);
            textViewSensor.setText(calrorexSensor.getDeviceName());
            // A battery value of 80 shows as "Battery: 80%".
            textViewSensorDetail.setText("Battery: " + deviceInfo.getBattery() + "%");


            view.findViewById(R.id.image_view_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection, only a toast appears; nothing is sent and nothing is
                    // removed.
                    if (WifiUtils.isConnected(getContext())) {
                        // The dialog goes up before the request, so a fast answer cannot try to
                        // dismiss a dialog that has not been shown.
                        progressDialog.show();
                        sensorNetworkController.deleteSensor(calrorexSensor);
                    } else {
                        Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            ImageView sensorView = view.findViewById(R.id.image_view_sensor);
            // FRONT shows the front-of-car picture; any other location shows the back-of-car
            // picture.
            sensorView.setImageResource(calrorexSensor.getInstallLocation() == InstallLocation.FRONT?
                    R.drawable.car_front : R.drawable.car_back);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editIntent = new Intent(getContext(), EditSensorActivity.class);
                    // The edit screen receives only the device id, which it uses to find the
                    // sensor.
                    editIntent.putExtra(EditSensorActivity.EXTRA_SENSOR_ID, calrorexSensor.getDeviceId());
                    getContext().startActivity(editIntent);
                }
            });

            return view;
        }
    }
}
