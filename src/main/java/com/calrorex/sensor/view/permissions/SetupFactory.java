/*
 * Builds the permission setup pages in order (Bluetooth, location, done), each wired to the given
 * setup manager. The pager in PermissionSetupActivity shows them by index in this order, so
 * reordering the array changes the flow.
 */
package com.calrorex.sensor.view.permissions;

import androidx.fragment.app.Fragment;

public final class SetupFactory {
    private SetupFactory(){
        // Prevents instantiation
    }

    public static Fragment[] getSetupFragments(IPermissionSetup setupManager) {

        Fragment[] fragments = {
            new BluetoothPermissionFragment().setSetupManager(setupManager),
            new LocationPermissionFragment().setSetupManager(setupManager),
            new PermissionDoneFragment().setSetupManager(setupManager),
        };

        return fragments;
    }

}
