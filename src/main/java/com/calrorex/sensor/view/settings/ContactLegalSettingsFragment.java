/*
 * Contact and legal settings screen. It shows the app version as a preference title. The policy
 * entries push an HTML viewer onto the back stack and retitle the action bar. Contact opens a web
 * page in a browser.
 */
package com.calrorex.sensor.view.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.utils.PackageUtils;
import com.calrorex.sensor.view.FragmentNavigator;
import com.calrorex.sensor.view.contactlegal.HtmlViewFragment;

public class ContactLegalSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    public ContactLegalSettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences_contact_legal);
        getPreferenceScreen().findPreference("key_warranty_policy").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_privacy_policy").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_user_agreement").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("key_contact_us").setOnPreferenceClickListener(this);

        // The version string is shown as the title rather than the summary, so it is the entry's
        // main text.
        getPreferenceScreen().findPreference("key_app_version").setTitle(PackageUtils.getAppVersion(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_contact_legal);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A navigator is built on each click from the activity's fragment manager. It is used only
        // by the two policy branches.
        FragmentNavigator fragmentNavigator = new FragmentNavigator(getActivity().getSupportFragmentManager());

        switch (preference.getKey()){
            case "key_warranty_policy":
                // The action bar title is set after the push, which overrides the title this
                // screen's onStart set.
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new HtmlViewFragment().setHtmlFile("TermsofUse.html"), "TERMS_OF_USE");
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_warranty_policy);
                break;
            case "key_privacy_policy":
                fragmentNavigator.pushFragmentWithBackstack(R.id.fragment_container, new HtmlViewFragment().setHtmlFile("PrivacyPolicy.html"), "PRIVACY");
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_privacy_policy);
                break;
            // The last case, so no break is needed. Other keys, including key_user_agreement, fall
            // out of the switch and do nothing.
            case "key_contact_us":
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                openURL.setData(Uri.parse("https://shop.example/pages/contact-us"));
                startActivity(openURL);
        }
        // Returns false for every key.
        return false;
    }
}
