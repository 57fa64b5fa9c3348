/*
 * Password change screen. A click checks the network, then requires a new password that is not too
 * short and matches its confirmation, and then sends the change request with the old password.
 * When the change succeeds, the user is logged out at once. Logging out, or a 404 on logout,
 * clears local sensors and tap buttons, resets the stored user, and starts the landing screen in a
 * fresh task. Any other error shows the server's message and closes the progress dialog.
 */
package com.calrorex.sensor.view.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.UserUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.landing.LandingActivity;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener, UserNetworkController.UserPasswordListener, UserNetworkController.UserNetworkListener {

    private UserNetworkController userNetworkController;
    private EditText editTextOldPassword;
    private EditText editTextNewPassword;
    private EditText editTextConfirmNewPassword;
    private ProgressDialog progressDialog;

    /**
     * The controller and its listeners are set up in the constructor, so they exist before any
     * view is created.
     */
    public ChangePasswordFragment() {
        userNetworkController = new UserNetworkController();
        userNetworkController.setUserNetworkListener(this);
        userNetworkController.setUserPasswordListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_change_password, container, false);
        root.findViewById(R.id.button_change_password).setOnClickListener(this);

        editTextOldPassword = root.findViewById(R.id.edit_text_old_password);
        editTextNewPassword = root.findViewById(R.id.edit_text_new_password);
        editTextConfirmNewPassword = root.findViewById(R.id.edit_text_new_password_repeat);

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        progressDialog.setCanceledOnTouchOutside(false);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.change_password);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The network check runs before validation, so offline input is never checked.
        if (!WifiUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        String newPassword = editTextNewPassword.getText().toString();
        String confirmNewPassword = editTextConfirmNewPassword.getText().toString();

        // Only the TOO_SHORT result is rejected here. Any other result from isValidPassword is
        // allowed through.
        if (UserUtils.isValidPassword(newPassword) == UserUtils.ValidationResult.TOO_SHORT) {
            Toast.makeText(getContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
            return;
        }

        // An exact, case-sensitive comparison: "abc123" and "abc124" are rejected.
        if (!newPassword.equals(confirmNewPassword)) {
            Toast.makeText(getContext(), R.string.passwords_not_matching, Toast.LENGTH_LONG).show();
            return;
        }

        User user = UserDAO.getInstance().getCurrentUser(getContext());
        // The old password is sent as typed. Only the server checks whether it is correct.
        userNetworkController.changePassword(user, editTextOldPassword.getText().toString(), newPassword);
        // Stays visible through both the password change and the logout that follows it, until
        // onUserLoggedOut or onError dismisses it.
        progressDialog.show();
    }

    @Override
    public void onPasswordChanged(String userName, String oldPassword, String newPassword) {

        // Log the user out after the password change.
        User user = UserDAO.getInstance().getCurrentUser(getContext());
        // If this logout fails with anything but a 404, onError shows the message while the
        // password stays changed.
        userNetworkController.logout(user);

        // The toast is posted to the UI thread because this callback may run on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.password_change_done, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onPasswordReset(String userName) {
        // Not required.
    }

    @Override
    public void onUserRegistered(User user) {
        // Not required.
    }

    @Override
    public void onUserLoggedIn(User user) {
        // Not required.
    }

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

        // Devices are cleared and the user is reset before the UI work is posted. Only the dialog
        // and the activity start need the UI thread.
        clearSensorsAndTaps();

        UserDAO.getInstance().setCurrentUser(getContext(), new User()); // resets user.

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // The task-clearing flags drop the settings back stack, so Back cannot return to
                // it after logout.
                startActivity(new Intent(getContext(), LandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

    }

    @Override
    public void onUserDeleted(String username) {
        // Not required.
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

    /**
     * id holds the user's e-mail here. A 404 on logout still finishes the local logout; every
     * other error shows the server's message and closes the progress dialog.
     */
    @Override
    public void onError(String requestType, String id, int statusCode, final String message) {
        // A 404 on logout reuses the success path directly. onUserLoggedOut posts its own UI work.
        if (requestType.equals(UserNetworkController.LOGOUT_REQUEST) && statusCode == 404) {
            onUserLoggedOut(id);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }
}
