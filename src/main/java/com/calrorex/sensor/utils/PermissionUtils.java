/*
 * Groups the permission arrays with their request codes. Each check asks whether every permission
 * in its array is granted, and each request asks for the whole array under the matching code. The
 * dialogs in BluetoothUtils and LocationUtils report the same codes on cancel.
 */
package com.calrorex.sensor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests; the request codes are the ones every
 * onRequestPermissionsResult compares against.
 */
public final class PermissionUtils {

    /**
     * Codes 1 and 2 are the values onRequestPermissionsResult and IPermissionRequestable.onCancel
     * compare against.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;
    public static final int REQUEST_LOCATION_PERMISSIONS = 2;

    /**
     * Both permissions are checked and requested together, as one group.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private PermissionUtils() {

    }

    public static boolean hasBluetoothPermissions(Context context) {
        return hasAll(context, BLUETOOTH_PERMISSIONS);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasAll(context, LOCATION_PERMISSIONS);
    }

    public static void requestBluetoothPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, BLUETOOTH_PERMISSIONS, REQUEST_BLUETOOTH_PERMISSIONS);
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
    }

    /**
     * Returns false at the first permission that is not granted; an empty array would give true.
     */
    private static boolean hasAll(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
