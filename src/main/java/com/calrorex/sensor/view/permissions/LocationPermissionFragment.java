/*
 * Shows the location permission page of the setup pager and forwards a tap on its next button to
 * the IPermissionSetup host. setSetupManager must be called before the button is tapped, since
 * onClick calls the stored host without a null check.
 */
package com.calrorex.sensor.view.permissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class LocationPermissionFragment extends Fragment implements View.OnClickListener {

    private IPermissionSetup permissionSetup;

    public LocationPermissionFragment() {}

    /**
     * Returns this so SetupFactory can create and wire the page in one expression.
     */
    public LocationPermissionFragment setSetupManager(IPermissionSetup permissionSetup) {
        this.permissionSetup = permissionSetup;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_permission, container, false);
        view.findViewById(R.id.button_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        this.permissionSetup.onLocationPermissionsRequest();
    }

}
