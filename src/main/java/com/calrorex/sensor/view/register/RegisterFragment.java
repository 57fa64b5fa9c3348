/*
 * Registration form that checks the input locally, sends it to UserNetworkController and shows a
 * progress dialog while the request runs. When the controller reports a logged-in user, the user
 * is stored in UserDAO and MainTabActivity starts as a fresh task. An error hides the dialog and
 * shows the server message. Listener callbacks are posted to the main looper before they touch
 * views.
 */
package com.calrorex.sensor.view.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.utils.UserUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.MainTabActivity;

public class RegisterFragment extends Fragment implements View.OnClickListener, UserNetworkController.UserNetworkListener {

    private UserNetworkController userNetworkController;

    private TextView textViewEmail;
    private TextView textViewPassword;
    private TextView textViewPasswordConfirm;

    private ProgressBar progressBarLoading;

    private ProgressDialog progressDialog;

    public RegisterFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        textViewEmail = view.findViewById(R.id.text_view_email);
        textViewPassword = view.findViewById(R.id.text_view_password);
        textViewPasswordConfirm = view.findViewById(R.id.text_view_password_confirm);

        progressBarLoading = view.findViewById(R.id.progress_bar_loading);

        view.findViewById(R.id.button_register).setOnClickListener(this);

        // A new controller is made for each view creation, with this fragment as its only
        // listener.
        userNetworkController = new UserNetworkController();
        userNetworkController.setUserNetworkListener(this);

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog_Transparent);
        // Taps outside the dialog do not dismiss it, so the form cannot be used again while a
        // request is pending.
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onClick(View view) {

        // The connectivity check runs first, so no field is validated when offline.
        if (!WifiUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        String email = textViewEmail.getText().toString();
        String password = textViewPassword.getText().toString();
        String passwordConfirm = textViewPasswordConfirm.getText().toString();

        // The mismatch check comes before the length check, so "abc" and "abd" report a mismatch
        // rather than a short password.
        if(!password.equals(passwordConfirm)) {

            Toast.makeText(getContext(), R.string.passwords_not_matching, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only TOO_SHORT is rejected here; any other result from isValidPassword lets the request
        // go ahead.
        if(UserUtils.isValidPassword(password) == UserUtils.ValidationResult.TOO_SHORT) {
            Toast.makeText(getContext(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        // The email must be exactly VALID; every other result shows the same message.
        if(UserUtils.isValidEmail(email) != UserUtils.ValidationResult.VALID) {
            Toast.makeText(getContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog opens after the request is sent and is closed by onUserLoggedIn or onError.
        userNetworkController.register(email, password);
        progressDialog.show();
    }

    /**************************************************************************/
    /**************************************************************************/
    /*********************************REST*************************************/
    /**************************************************************************/
    /**************************************************************************/

    @Override
    public void onUserRegistered(User user) {

    }

    @Override
    public void onUserLoggedIn(User user) {
        // The user is stored before switching threads, on whatever thread delivered this callback.
        UserDAO.getInstance().setCurrentUser(getContext(), user);

        // Posted to the main looper so the dialog and the activity start run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                progressDialog.hide();

                Intent intent = new Intent(getActivity(), MainTabActivity.class);
                // NEW_TASK with CLEAR_TASK removes the register screen from the back stack, so
                // Back does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onUserLoggedOut(String id) {

    }

    @Override
    public void onUserDeleted(String id) {

    }

    @Override
    public void onUserSensorAdded(String id) {

    }

    @Override
    public void onUserSensorDeleted(String id) {

    }

    @Override
    public void onUserTapButtonAdded(String id) {

    }

    @Override
    public void onUserTapButtonDeleted(String id) {

    }

    /**
     * The server message is shown as is; the status code and request type are not used.
     */
    @Override
    public void onError(String requestType, String id, int statusCode, String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                progressDialog.hide();
            }
        });
    }
}
