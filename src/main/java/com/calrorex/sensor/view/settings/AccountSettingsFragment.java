/*
 * Account settings screen with three actions: change password, log out and remove account. Logout
 * sends a network request and shows a progress dialog. On success, or on a 404 error, the stored
 * user is reset, local sensors and tap buttons are cleared, and the landing screen starts in a new
 * task. Removal asks for confirmation and then deletes every sensor and tap button on the server.
 * Each delete callback removes that device locally, and whichever callback empties both DAO lists
 * deletes the user. onUserDeleted then resets the user and returns to landing. All device state
 * lives in the shared DAO singletons.
 */
package com.calrorex.sensor.view.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.CameraBluetoothController;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.SensorNetworkController;
import com.calrorex.sensor.controller.network.TapButtonNetworkController;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.DialogUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.FragmentNavigator;
import com.calrorex.sensor.view.landing.LandingActivity;

import java.util.ArrayList;

public class AccountSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, UserNetworkController.UserNetworkListener, SensorNetworkController.SensorNetworkListener, TapButtonNetworkController.TapNetworkListener, DialogInterface.OnClickListener {

    private UserNetworkController userNetworkController;
    /**
     * Each flow has its own progress dialog, so error handling can dismiss the one that belongs to
     * the failed request.
     */
    private ProgressDialog progressDialogLogout;
    private ProgressDialog progressBarDialogRemoveAccount;
    private SensorNetworkController sensorNetworkController;
    private TapButtonNetworkController tapButtonNetworkController;

    public AccountSettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A fresh controller is created for each request type, with this fragment as its listener,
        // so every result and error comes back to the callbacks below.
        userNetworkController = new UserNetworkController();
        userNetworkController.setUserNetworkListener(this);

        sensorNetworkController = new SensorNetworkController();
        sensorNetworkController.setSensorNetworkListener(this);

        tapButtonNetworkController = new TapButtonNetworkController();
        tapButtonNetworkController.setTapNetworkListener(this);

        addPreferencesFromResource(R.xml.app_preferences_account);
        getPreferenceScreen().findPreference("key_change_password").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_logout").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_remove_account").setOnPreferenceClickListener(this);
        // Not cancelable by an outside touch, so the dialog stays up until a callback dismisses it
        // or the activity is replaced.
        progressDialogLogout = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        progressDialogLogout.setCanceledOnTouchOutside(false);

        progressBarDialogRemoveAccount = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        progressBarDialogRemoveAccount.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_account);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every branch returns false, including the early network failures.
        switch (preference.getKey()) {
            case "key_change_password":
                FragmentNavigator fragmentNavigator = new FragmentNavigator(getActivity().getSupportFragmentManager());
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new ChangePasswordFragment(), "CHANGE_PASSWORD");
                break;
            case "key_logout":

                // Checked before any request is sent, so no dialog appears when offline.
                if (!WifiUtils.isConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    return false;
                }

                User user = UserDAO.getInstance().getCurrentUser(getContext());
                userNetworkController.logout(user);

                // The dialog is shown after the request is issued. onError dismisses it, or the
                // landing activity replaces the whole task.
                progressDialogLogout.show();

                break;
            case "key_remove_account":

                if (!WifiUtils.isConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // This fragment is the dialog's listener, so the actual removal starts in
                // onClick(DialogInterface, int).
                DialogUtils.showConfirmDialog(getContext(), R.string.confirm_delete_account, this);

                break;


        }
        return false;
    }

    @Override
    public void onUserRegistered(User user) {
        // Not required.
    }

    @Override
    public void onUserLoggedIn(User user) {
        // Not required.
    }

    /**
     * Empties the in-memory sensor and tap button lists and persists the empty state, then drops
     * their Bluetooth links. Cameras are not touched here.
     */
    private void clearSensorsAndTaps() {
        CalrorexSensorDAO.getInstance().getCalrorexSensors().clear();
        CalrorexSensorDAO.getInstance().saveAll(getContext());

        CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().clear();
        CalrorexTapButtonDAO.getInstance().saveAll(getContext());

        SensorBluetoothController.getInstance().disconnectAll();
        TapButtonBluetoothController.getInstance().disconnectAll();
    }

    @Override
    public void onUserLoggedOut(String username) {
        // The user is reset before the devices are cleared. The task-clearing flags leave no back
        // stack, so Back cannot return to this screen as a logged-out user.
        UserDAO.getInstance().setCurrentUser(getContext(), new User()); // resets user.
        clearSensorsAndTaps();
        startActivity(new Intent(getContext(), LandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onUserSensorAdded(String deviceId) {
        // Not required.
    }

    @Override
    public void onUserSensorDeleted(String deviceId) {
        // Not required.
    }

    @Override
    public void onUserTapButtonAdded(String deviceId) {
        // Not required.
    }

    @Override
    public void onUserTapButtonDeleted(String deviceId) {
        // Not required.
    }

    @Override
    public void onUserDeleted(String username) {
        // Devices are not cleared here. By this point every sensor and tap button was removed
        // through its delete callback, and the cameras were cleared in onClick.
        UserDAO.getInstance().setCurrentUser(getContext(), new User()); // resets user.
        startActivity(new Intent(getContext(), LandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * For device deletes, id holds the device id. A 404 means the server no longer has the
     * device, so it is treated as a successful delete, which keeps account removal moving. Any
     * other failure of a device or user delete ends the removal with the server's message.
     */
    @Override
    public void onError(String requestType, final String id, final int statusCode, final String message) {
        if (statusCode == 404 && requestType.equals(SensorNetworkController.REQUEST_DELETE_SENSOR)) {
            onSensorDeleted(id);
        } else if (statusCode == 404 && requestType.equals(TapButtonNetworkController.REQUEST_DELETE_TAP)) {
            onTapDeleted(id);
        } else if (requestType.equals(UserNetworkController.LOGOUT_REQUEST)) {

            // The logout outcome touches views, so it is posted to the UI thread. A 404 on logout
            // still counts as a completed logout.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == 404) {
                        onUserLoggedOut(id);
                    } else {
                        Toast.makeText(getContext(), R.string.logout_failed, Toast.LENGTH_LONG).show();
                        progressDialogLogout.dismiss();
                    }
                }
            });
        } else {
            // Every remaining error ends here, including a user delete that fails after all
            // devices are gone. Only the removal dialog is dismissed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    progressBarDialogRemoveAccount.dismiss();
                }
            });
        }
    }

    @Override
    public void onSensorAdded(String deviceId) {
        // Not required.
    }

    @Override
    public void onSensorFetched(CalrorexSensor sensor) {
        // Not required.
    }

    @Override
    public void onSensorDeleted(String deviceId) {
        // Example: an account has two sensors and one tap button, so three deletes are sent.
        // Whichever callback arrives last finds both lists empty and starts the user delete. The
        // earlier callbacks only remove and save their own device.
        CalrorexSensor sensor = CalrorexSensorDAO.getInstance().getSensorForDeviceID(deviceId);
        CalrorexSensorDAO.getInstance().deleteSensor(sensor);
        CalrorexSensorDAO.getInstance().saveAll(getContext());

        if (CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty() && CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().isEmpty()) {
            User user = UserDAO.getInstance().getCurrentUser(getContext());
            userNetworkController.deleteUser(user);
        }
    }

    @Override
    public void onTapAdded(String deviceId) {

    }

    @Override
    public void onTapFetched(CalrorexTapButton calrorexTapButton) {

    }

    @Override
    public void onTapDeleted(String deviceId) {
        // Mirrors onSensorDeleted for tap buttons, applying the same both-lists-empty check before
        // deleting the user.
        CalrorexTapButton tapButton = CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(deviceId);
        CalrorexTapButtonDAO.getInstance().deleteTapButton(tapButton);
        CalrorexTapButtonDAO.getInstance().saveAll(getContext());

        if (CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty() && CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().isEmpty()) {
            User user = UserDAO.getInstance().getCurrentUser(getContext());
            userNetworkController.deleteUser(user);
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the confirm button starts removal. Any other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            progressBarDialogRemoveAccount.show();

            // Disconnect all Bluetooth devices.
            SensorBluetoothController.getInstance().disconnectAll();
            TapButtonBluetoothController.getInstance().disconnectAll();
            CameraBluetoothController.getInstance().disconnectAll();

            // Deleted devices are handled in onSensorDeleted/onTapDeleted, which remove the user once none are left.
            // The loops run over copies, as those callbacks remove devices from the lists on the network thread.
            for (CalrorexSensor sensor : new ArrayList<>(CalrorexSensorDAO.getInstance().getCalrorexSensors())) {
                sensorNetworkController.deleteSensor(sensor);
            }
            for (CalrorexTapButton tapButton : new ArrayList<>(CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons())) {
                tapButtonNetworkController.deleteTap(tapButton);
            }
            // Cameras are only cleared locally. No server delete is sent for them.
            if (!CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty()) {
                // Clearing Cameras from DAO.
                CalrorexCameraDAO.getInstance().getCalrorexCameras().clear();
                CalrorexCameraDAO.getInstance().saveAll(getContext());
            }

            // Covers an account with no sensors or tap buttons: no delete callback will arrive, so
            // the user is deleted directly.
            if (CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty() && CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().isEmpty()) {
                User user = UserDAO.getInstance().getCurrentUser(getContext());
                userNetworkController.deleteUser(user);
            }
        }
    }
}
