/*
 * Walks the settings tab's navigation. For each screen it checks which fragment fills the
 * container, the action bar title and whether Up is shown. It also checks that the HTML screens
 * load the named asset pages, that the outside links fire view intents, and that the dark mode
 * switch sets night mode and keeps it. click and up idle the main looper after acting, so shown()
 * reads the screen the transaction produced. Night mode is a process-wide setting, so it is reset
 * after every test.
 */
package com.calrorex.sensor.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.camera.CamerasFragment;
import com.calrorex.sensor.view.contactlegal.HtmlViewFragment;
import com.calrorex.sensor.view.sensor.SensorsFragment;
import com.calrorex.sensor.view.tapbutton.TapButtonsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainTabActivity activity;

    @After
    public void resetNightMode() {
        // The default night mode is a static setting, so without this reset one test's dark mode
        // choice would carry into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void openSettings() {
        Intent intent = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_settings);
        activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void assertShown(Class<?> screen, int titleId, boolean up) {
        assertEquals(screen, shown().getClass());
        assertEquals(app.getString(titleId), activity.getSupportActionBar().getTitle().toString());
        // Masks the display options with the home-as-up flag: false on the top settings screen,
        // true on every sub-screen.
        assertEquals(up, (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    private void click(String key) {
        ((PreferenceFragmentCompat) shown()).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void up() {
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTML screen shows the named page from the app's assets. */
    private void assertPage(String asset, int titleId) throws Exception {
        assertShown(HtmlViewFragment.class, titleId, true);
        WebView web = shown().requireView().findViewById(R.id.web_view);
        // The web view must have loaded the named page through the asset URL scheme.
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        // read() returns -1 only at end of stream, so a value of 0 or more shows the asset exists
        // and holds at least one byte.
        assertTrue(app.getAssets().open(asset).read() >= 0);
    }

    private void assertOpened(String uri) {
        // This takes the started intent off the queue, so each call checks the next activity
        // opened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** Job 13: the settings tab opens each device screen, the setup guide, the store page and the account screen; Up comes back. */
    @Test
    public void settingsOpenDevicesGuideUpdatesAccount() throws Exception {
        openSettings();
        assertShown(SettingsFragment.class, R.string.title_settings, false);

        click("key_sub_devices");
        assertShown(DeviceSettingsFragment.class, R.string.settings_devices, true);
        // keys and screens are parallel arrays: the key at index i must open the screen class at
        // the same index.
        String[] keys = {"key_manage_sensors", "key_manage_tap_buttons", "key_manage_cameras"};
        Class<?>[] screens = {SensorsFragment.class, TapButtonsFragment.class, CamerasFragment.class};
        for (int i = 0; i < keys.length; i++) {
            click(keys[i]);
            assertEquals(screens[i], shown().getClass());
            up();
            assertEquals(DeviceSettingsFragment.class, shown().getClass());
        }
        up();
        assertShown(SettingsFragment.class, R.string.title_settings, false);

        click("key_setup_guide");
        assertPage("App_Setup_Guide.html", R.string.settings_setup_guide);
        up();
        assertShown(SettingsFragment.class, R.string.title_settings, false);

        click("key_check_updates");
        // The updates entry opens an outside view intent instead of a fragment, so the settings
        // screen stays shown.
        assertOpened("market://details?id=com.calrorex.sensor");

        click("key_sub_account");
        assertShown(AccountSettingsFragment.class, R.string.settings_account, true);
    }

    /** Contact and legal: both policy pages from the assets, the contact page, the app version from the manifest. */
    @Test
    public void contactLegalShowsPoliciesContactAndVersion() throws Exception {
        openSettings();
        click("key_contact_legal");
        assertShown(ContactLegalSettingsFragment.class, R.string.settings_contact_legal, true);
        // The version title is read from the manifest, which gives 1.0 here.
        assertEquals("1.0", ((PreferenceFragmentCompat) shown()).findPreference("key_app_version").getTitle().toString());

        click("key_privacy_policy");
        assertPage("PrivacyPolicy.html", R.string.settings_privacy_policy);
        up();
        click("key_warranty_policy");
        assertPage("TermsofUse.html", R.string.settings_warranty_policy);
        up();
        click("key_contact_us");
        assertOpened("https://shop.example/pages/contact-us");
    }

    /** Dark mode: the switch, on by default, turns the app's night mode off, then on again. */
    @Test
    public void darkModeSwitchSetsNightMode() {
        openSettings();
        click("key_dark_mode");
        // The switch starts on, so the first click turns it off and night mode becomes
        // MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The choice is kept: the app applies it again when it starts.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Changing the mode recreates the activity; the new one reads the stored switch.
        openSettings();
        assertFalse(((androidx.preference.SwitchPreferenceCompat) ((PreferenceFragmentCompat) shown()).findPreference("key_dark_mode")).isChecked());
        click("key_dark_mode");
        // The second click turns the switch back on and gives MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
