package com.calrorex.sensor.view;

/**
 * A screen that checks its prerequisites (Bluetooth, location, Wi-Fi, permissions) and hears when
 * the user declines one of the settings dialogs.
 */
public interface IPermissionRequestable {

    void checkPermissions();

    /**
     * The shown dialogs pass PermissionUtils codes: 1 for Bluetooth, 2 for location.
     */
    void onCancel(int requestCode);
}
