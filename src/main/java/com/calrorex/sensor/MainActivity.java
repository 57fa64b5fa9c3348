package com.calrorex.sensor;

import android.content.Intent;
import android.os.Bundle;

import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.service.CalrorexSensorService;
import com.calrorex.sensor.utils.PermissionUtils;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.components.OverLockscreenActivity;
import com.calrorex.sensor.view.landing.LandingActivity;
import com.calrorex.sensor.view.permissions.PermissionSetupActivity;

/**
 * Launcher without a screen of its own: starts the background service, opens the landing screen or
 * the tabs, and finishes. The service starts it with the extra PARKING to open the parking tab.
 */
public class MainActivity extends OverLockscreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started on every launch. Starting a service that is already running only delivers the
        // intent again.
        startService(new Intent(this, CalrorexSensorService.class));

        // A user without an e-mail is the empty User stored on sign-out, so nobody is signed in.
        if (UserDAO.getInstance().getCurrentUser(this).getEmail() == null) {
            startActivity(new Intent(this, LandingActivity.class));
        } else {
            Intent intent = new Intent(this, MainTabActivity.class);
            // Only the service sets PARKING. Without it, MainTabActivity gets no selected-tab
            // extra.
            if (getIntent().getBooleanExtra("PARKING", false)) {
                intent.putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_parking);
            }
            startActivity(intent);
        }

        // Started last, so the setup shows on top and ends on the screen opened above.
        if (!PermissionUtils.hasBluetoothPermissions(this) || !PermissionUtils.hasLocationPermission(this)) {
            startActivity(new Intent(this, PermissionSetupActivity.class));
        }

        // Finishing leaves only the screens started above, so Back never returns to this launcher
        // without a screen.
        finish();
    }
}
