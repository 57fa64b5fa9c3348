/*
 * Static helpers around the default Bluetooth adapter, plus a dialog that cannot be dismissed by
 * back or outside taps. BluetoothAdapter.getDefaultAdapter returns null on a device without
 * Bluetooth. Both the check and the enable call treat that case as Bluetooth being off or as
 * nothing to do. The dialog works with IPermissionRequestable: declining reports the Bluetooth
 * request code to the screen, so the screen handles it in the same place as a refused Bluetooth
 * permission.
 */
package com.calrorex.sensor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.IPermissionRequestable;

/**
 * Bluetooth adapter state and the dialog that sends the user to the Bluetooth settings.
 */
public final class BluetoothUtils {

    /**
     * No instances; every member is static.
     */
    private BluetoothUtils() {

    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public static void enableBluetooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            // Turning the adapter on happens asynchronously, so isBluetoothEnabled may still
            // return false right after this call.
            adapter.enable();
        }
    }

    public static void openBluetoothSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * OK opens the Bluetooth settings; cancel tells the listener (request code 1) and, when
     * finishOnCancel is set, closes the activity.
     */
    public static void showSettingsDialog(final Activity activity, final boolean finishOnCancel,
                                          final IPermissionRequestable listener) {
        // Not cancelable, so the user must choose OK or cancel and the listener hears every
        // decline.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.utils_bluetooth_off_title)
                .setMessage(R.string.utils_bluetooth_off_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBluetoothSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS, the same code the
                        // runtime permission request uses.
                        listener.onCancel(PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS);
                        if (finishOnCancel) {
                            // Runs after the listener, so the listener is called while the
                            // activity is still alive.
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
