/*
 * Finishes Tap Button setup over the network in two chained requests. startSetup takes the button
 * chosen earlier from the SetupManager and registers it. onTapAdded stores the returned id and
 * links the button to the current user, and onUserTapButtonAdded then hands the button back
 * through onFinishSetup. Any error opens a retry/cancel dialog whose clicks return to onClick:
 * retry reruns startSetup after two seconds, and cancel calls onAbortSetup. setSetupManager must
 * be called before startSetup or any callback, since they all use it.
 */
package com.calrorex.sensor.view.tapbutton.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.TapButtonNetworkController;
import com.calrorex.sensor.controller.network.UserNetworkController;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;

/**
 * Fragment for constructing Tap Button, and finalizing the setup in the network. Fragment for
 * Finished Tap Button Setup
 */
public class FinishFragmentTap extends Fragment implements
        UserNetworkController.UserNetworkListener, TapButtonNetworkController.TapNetworkListener,
        DialogInterface.OnClickListener {
    private final UserNetworkController userNetworkController = new UserNetworkController();

    private final TapButtonNetworkController tapButtonNetworkController = new TapButtonNetworkController();

    private SetupManager setupManager;
    private CalrorexTapButton calrorexTapButton;

    /**
     * Listeners are attached here so both controllers report back to this instance before any
     * request is sent.
     */
    public FinishFragmentTap() {
        userNetworkController.setUserNetworkListener(this);
        tapButtonNetworkController.setTapNetworkListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_fragment_tap, container, false);
    }

    /**
     * Rereads the current button on each call, so a retry sends whatever the SetupManager holds
     * then; calrorexTapButton must stay set until the chained callbacks use it.
     */
    public void startSetup() {
        this.calrorexTapButton = setupManager.getCurrentTapButton();
        tapButtonNetworkController.addTap(calrorexTapButton);
    }

    public FinishFragmentTap setSetupManager(SetupManager setupManager) {
        this.setupManager = setupManager;
        return this;
    }

    @Override
    public void onUserLoggedIn(User user) {
        // Not used
    }

    @Override
    public void onUserLoggedOut(String email) {
        // Not used
    }

    @Override
    public void onUserRegistered(User user) {
        // Not used
    }

    @Override
    public void onUserDeleted(String email) {
        // Not used
    }

    @Override
    public void onUserSensorAdded(String sensorID) {
        // Not used
    }

    @Override
    public void onUserSensorDeleted(String sensorID) {
        // Not used
    }

    @Override
    public void onUserTapButtonAdded(String tapId)
    {
        setupManager.onFinishSetup(calrorexTapButton);
    }

    @Override
    public void onUserTapButtonDeleted(String tapId)
    {
        // Not used
    }

    @Override
    public void onTapFetched(CalrorexTapButton tapButton) {
        // Not used
    }

    /**
     * Every failure, whatever its request type or status code, shows the same dialog. The dialog
     * is built on the UI thread because the callback may arrive on another thread, and it is
     * skipped when the fragment has no activity.
     */
    @Override
    public void onError(String requestType, String deviceId, int statusCode, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(FinishFragmentTap.this.getContext())
                            .setTitle(R.string.title_add_sensor)
                            .setMessage(R.string.add_sensor_network_failed)
                            .setNegativeButton(R.string.cancel, FinishFragmentTap.this)
                            .setPositiveButton(R.string.retry, FinishFragmentTap.this)
                            .show();
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Retry waits 2000 ms and restarts from addTap, even when the failure came from the
        // user-link step.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Retry
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSetup();
                }
            }, 2000);
        } else {
            // Cancel
            setupManager.onAbortSetup();
        }
    }

    @Override
    public void onTapAdded(String tapId) {
        // The id must be set before linking, since the same object is sent with the user request
        // and later passed to onFinishSetup.
        calrorexTapButton.setTapId(tapId);

        User user = UserDAO.getInstance().getCurrentUser(getContext());
        userNetworkController.addTapButtonToUser(user, calrorexTapButton);
    }

    @Override
    public void onTapDeleted(String deviceId) {
        //Not used
    }
}
