/*
 * Device settings screen. Each of its three entries pushes the list screen for tap buttons,
 * sensors or cameras onto the back stack under its own tag.
 */
package com.calrorex.sensor.view.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.FragmentNavigator;
import com.calrorex.sensor.view.camera.CamerasFragment;
import com.calrorex.sensor.view.sensor.SensorsFragment;
import com.calrorex.sensor.view.tapbutton.TapButtonsFragment;

public class DeviceSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    private FragmentNavigator fragmentNavigator;

    public DeviceSettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_prefences_devices);

        // Built once here, so the activity must already be attached when the preferences are
        // created. Every click then reuses this navigator.
        fragmentNavigator = new FragmentNavigator(getActivity().getSupportFragmentManager());

        getPreferenceScreen().findPreference("key_manage_tap_buttons").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_manage_sensors").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_manage_cameras").setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_devices);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The back stack tags are "TAP_BUTTONS", "SENSORS" and "CAMERAS". Back returns to this
        // screen, and onStart then restores its title.
        switch (preference.getKey()) {
            case "key_manage_tap_buttons":
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new TapButtonsFragment(), "TAP_BUTTONS");
                break;
            case "key_manage_sensors":
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new SensorsFragment(), "SENSORS");
                break;
            case "key_manage_cameras":
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new CamerasFragment(), "CAMERAS");
                break;
        }
        // Returns false for every key.
        return false;
    }

}
