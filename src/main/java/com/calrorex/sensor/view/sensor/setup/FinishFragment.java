/*
 * The last setup step, which registers the chosen sensor. startSetup sends it to the server.
 * onSensorAdded stores the server's id on the sensor and links it to the current user.
 * onUserSensorAdded hands the sensor to SetupManager.onFinishSetup. Any failure shows a dialog:
 * retry runs startSetup again after two seconds, and cancel aborts the setup. The network
 * listeners are set in the constructor and cleared in onDestroy.
 */
package com.calrorex.sensor.view.sensor.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.SensorNetworkController;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.WifiUtils;

public class FinishFragment extends Fragment implements
        UserNetworkController.UserNetworkListener,
        SensorNetworkController.SensorNetworkListener,
        DialogInterface.OnClickListener {


    /**
     * Created in the constructor, so the listeners are in place before any request can be sent.
     */
    private final UserNetworkController userNetworkController;
    private final SensorNetworkController sensorNetworkController;

    private SetupManager setupManager;
    /**
     * The sensor taken from SetupManager when the setup starts. onSensorAdded writes the server id
     * into this same object.
     */
    private CalrorexSensor calrorexSensor;

    public FinishFragment() {
        userNetworkController = new UserNetworkController();
        sensorNetworkController = new SensorNetworkController();

        userNetworkController.setUserNetworkListener(this);
        sensorNetworkController.setSensorNetworkListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish, container, false);
    }

    public void startSetup() {
        // Without a connection, a toast appears and the failure goes through onError, so the user
        // gets the same retry dialog.
        if (WifiUtils.isConnected(getContext())) {
            calrorexSensor = setupManager.getCurrentSensor();
            sensorNetworkController.addSensor(calrorexSensor);
        } else {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            onError("SETUP", "-", 600, "NO NETWORK");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Answers that arrive after the setup screen is gone are dropped.
        userNetworkController.setUserNetworkListener(null);
        sensorNetworkController.setSensorNetworkListener(null);
    }

    public FinishFragment setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onUserRegistered(User user) {

    }

    @Override
    public void onUserLoggedIn(User user) {

    }

    @Override
    public void onUserLoggedOut(String userId) {

    }

    @Override
    public void onUserTapButtonAdded(String tapButtonId) {

    }

    @Override
    public void onUserTapButtonDeleted(String tapButtonId) {

    }

    @Override
    public void onSensorAdded(String sensorId) {
        // The id assigned by the server is stored on the sensor before it is linked to the user.
        calrorexSensor.setSensorId(sensorId);
        User user = UserDAO.getInstance().getCurrentUser(getContext());
        userNetworkController.addSensorToUser(user, calrorexSensor);
    }

    @Override
    public void onUserSensorAdded(String newSensorId) {
        // Only after both the add and the link succeed is the sensor handed on to finish the
        // setup.
        setupManager.onFinishSetup(calrorexSensor);
    }

    @Override
    public void onSensorDeleted(String sensorId) {

    }

    @Override
    public void onUserSensorDeleted(String deletedSensorId) {

    }

    @Override
    public void onSensorFetched(CalrorexSensor sensor) {

    }

    @Override
    public void onError(String requestType, String id, int statusCode, String message) {
        // The request type, id and status code are ignored, so every failure shows the same
        // dialog. Only the show call is moved to the main thread.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_add_sensor)
                .setMessage(R.string.add_sensor_network_failed)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.retry, this);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    @Override
    public void onUserDeleted(String userId) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The Handler uses the looper of the thread running the dialog click, which is the
            // main thread, so the retry calls startSetup there after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSetup();
                }
            }, 2000);
        } else {
            // The cancel button aborts the whole setup through the manager.
            setupManager.onAbortSetup();
        }
    }
}
