/*
 * Callbacks the permission setup pages use to hand each step to their host.
 */
package com.calrorex.sensor.view.permissions;

public interface IPermissionSetup {

    void onBluetoothPermissionsRequested();

    void onLocationPermissionsRequest();

    void onPermissionSetupFinish();
}
