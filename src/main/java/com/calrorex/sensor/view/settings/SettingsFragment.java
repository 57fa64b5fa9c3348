/*
 * Builds the settings screen from a preference resource and routes clicks on six keyed entries.
 * Dark mode switches the app-wide night mode, three entries push sub-settings screens into the
 * shared container, the setup guide pushes an HTML viewer, and check updates opens the store
 * listing. onCreatePreferences must run before any click, because it creates the navigator and
 * registers this fragment as the click listener for every key. onStart then puts back the settings
 * title and hides the up arrow, which the setup-guide branch turns on.
 */
package com.calrorex.sensor.view.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.FragmentNavigator;
import com.calrorex.sensor.view.contactlegal.HtmlViewFragment;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Created in onCreatePreferences from the hosting activity's fragment manager, and every push
     * in onPreferenceClick goes through it.
     */
    private FragmentNavigator fragmentNavigator;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);
        fragmentNavigator = new FragmentNavigator(getActivity().getSupportFragmentManager());
        // findPreference returns null for a key the resource lacks, so each of these six keys must
        // exist in app_preferences or registration throws.
        getPreferenceScreen().findPreference("key_dark_mode").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_sub_devices").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_sub_account").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_contact_legal").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_setup_guide").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_check_updates").setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_settings);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // A key not listed here falls through the switch and does nothing.
        switch (key) {
            case "key_dark_mode":
                // the preference value has already been toggled when this is called
                boolean isDarkMode = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("key_dark_mode", true);
                // AppCompat applies the new mode to the app's activities, recreating started ones,
                // so the change shows without a restart.
                AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "key_sub_devices":
                // Each sub-screen goes into the same container under its own tag; the three
                // branches differ only in fragment and tag.
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new DeviceSettingsFragment(), "DEVICE_SETTINGS");
                break;
            case "key_sub_account":
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new AccountSettingsFragment(), "ACCOUNT_SETTINGS");
                break;
            case "key_contact_legal":
                fragmentNavigator.pushFragmentWithBackstack(
                        R.id.fragment_container,
                        new ContactLegalSettingsFragment(),
                        "CONTACT_LEGAL_SETTINGS"
                );
                break;
            case "key_setup_guide":
                // setHtmlFile returns the HtmlViewFragment it configures, so the viewer is built
                // and pointed at its file in one expression.
                HtmlViewFragment htmlViewFragment = new HtmlViewFragment().setHtmlFile("App_Setup_Guide.html");
                // The title and up arrow are set here rather than by the pushed fragment; onStart
                // restores the settings title and hides the arrow when this screen starts again.
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, htmlViewFragment, "SETUP_GUIDE");
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_setup_guide);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case "key_check_updates":
                final String appPackageName = getContext().getPackageName();
                // fall back to the web store page if no market app is installed
                try {
                    // A market: URI is handled only by an installed store app; without one,
                    // startActivity throws ActivityNotFoundException and the catch opens the web
                    // page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }
        // Returning false reports every click as unhandled to the preference framework, including
        // those handled above.
        return false;
    }
}
