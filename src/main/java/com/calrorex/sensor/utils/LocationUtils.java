/*
 * Tells whether any location provider is on, and shows a dialog that cannot be dismissed by back
 * or outside taps and that leads to the location settings. Declining reports the location request
 * code to the IPermissionRequestable screen. That screen can then treat it like a refused location
 * permission and, when asked, close the activity.
 */
package com.calrorex.sensor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.IPermissionRequestable;

/**
 * Location state (needed for LE scans) and the dialog that sends the user to the location
 * settings.
 */
public final class LocationUtils {

    private LocationUtils() {

    }

    /**
     * True when either the GPS provider or the network provider is enabled; one is enough. A
     * missing LocationManager counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * OK opens the location settings; cancel tells the listener (request code 2) and, when
     * finishOnCancel is set, closes the activity.
     */
    public static void showSettingsDialog(final Activity activity, final boolean finishOnCancel,
                                          final IPermissionRequestable listener) {
        // Not cancelable, so every decline goes through the cancel button and reaches the
        // listener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.utils_location_off_title)
                .setMessage(R.string.utils_location_off_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location source settings; nothing here re-checks the
                        // state when the user comes back.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports PermissionUtils.REQUEST_LOCATION_PERMISSIONS, the same code the
                        // runtime location permission request uses.
                        listener.onCancel(PermissionUtils.REQUEST_LOCATION_PERMISSIONS);
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
