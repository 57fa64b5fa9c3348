/*
 * Static checks for general connectivity and for the Wi-Fi radio, plus a dialog that leads to the
 * Wi-Fi settings. Both checks treat a null context as offline or off. The dialog takes no
 * listener: unlike the Bluetooth and location dialogs, declining tells no screen and at most
 * closes the activity.
 */
package com.calrorex.sensor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.calrorex.sensor.R;

/**
 * Network and Wi-Fi state, and the dialog that sends the user to the Wi-Fi settings.
 */
public final class WifiUtils {

    private WifiUtils() {

    }

    /**
     * True when any network is connected; a null context counts as offline.
     */
    public static boolean isConnected(Context context) {
        // A null context returns false before any system service is looked up.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which then counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when Wi-Fi is switched on.
     */
    public static boolean isEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // Looks up WifiManager through the application context; a missing manager counts as Wi-Fi
        // off.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public static void openWifiSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * OK opens the Wi-Fi settings; cancel closes the activity when finishOnCancel is set.
     */
    public static void showSettingsDialog(final Activity activity, final boolean finishOnCancel) {
        // Not cancelable, so back or outside taps cannot dismiss it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.utils_wifi_off_title)
                .setMessage(R.string.utils_wifi_off_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without finishOnCancel, cancel only closes the dialog and nothing else
                        // is told.
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
