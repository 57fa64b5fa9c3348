package com.calrorex.sensor.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainTabActivity activity;

    @After
    public void resetNightMode() {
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

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Clicks the list row that shows the text, as a finger does. */
    private void click(CharSequence text) {
        View row = find(activity.findViewById(R.id.fragment_container), text.toString());
        if (row == null) {
            RecyclerView list = shown().requireView().findViewById(androidx.preference.R.id.recycler_view);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            row = find(list, text.toString());
        }
        assertNotNull("no row " + text, row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void up() {
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTML screen shows the named asset, and that asset is in the app. */
    private void assertPage(String asset, int titleId) throws Exception {
        assertTrue(shown() instanceof HtmlViewFragment);
        WebView web = shown().requireView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open(asset)) {
            assertTrue(in.read() >= 0);
        }
        assertEquals(app.getString(titleId), title());
        assertTrue(upShown());
    }

    private void assertOpened(String uri) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** Job 13: the settings tab opens the device screens, the setup guide, the store page and the account screen. */
    @Test
    public void settingsOpenDevicesGuideUpdatesAccount() throws Exception {
        openSettings();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(app.getString(R.string.title_settings), title());

        click(app.getText(R.string.settings_devices));
        assertTrue(shown() instanceof DeviceSettingsFragment);
        assertEquals(app.getString(R.string.settings_devices), title());
        assertTrue(upShown());
        int[] rows = {R.string.settings_manage_sensors, R.string.settings_manage_tap_buttons, R.string.settings_manage_cameras};
        Class<?>[] screens = {SensorsFragment.class, TapButtonsFragment.class, CamerasFragment.class};
        for (int i = 0; i < rows.length; i++) {
            click(app.getText(rows[i]));
            assertEquals(screens[i], shown().getClass());
            up();
            assertTrue(shown() instanceof DeviceSettingsFragment);
        }
        up();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(app.getString(R.string.title_settings), title());

        click(app.getText(R.string.settings_setup_guide));
        assertPage("App_Setup_Guide.html", R.string.settings_setup_guide);
        up();
        assertTrue(!upShown());

        click(app.getText(R.string.settings_check_updates));
        assertOpened("market://details?id=com.calrorex.sensor");

        click(app.getText(R.string.settings_account));
        assertTrue(shown() instanceof AccountSettingsFragment);
        assertEquals(app.getString(R.string.settings_account), title());
    }

    /** Contact and legal: both policy pages from the assets, the contact page, the app version from the manifest. */
    @Test
    public void contactLegalShowsPoliciesContactAndVersion() throws Exception {
        openSettings();
        click(app.getText(R.string.settings_contact_legal));
        assertTrue(shown() instanceof ContactLegalSettingsFragment);
        assertEquals(app.getString(R.string.settings_contact_legal), title());
        assertNotNull(find(shown().requireView(), "1.0"));

        click(app.getText(R.string.settings_privacy_policy));
        assertPage("PrivacyPolicy.html", R.string.settings_privacy_policy);
        up();
        click(app.getText(R.string.settings_warranty_policy));
        assertPage("TermsofUse.html", R.string.settings_warranty_policy);
        up();
        click(app.getText(R.string.settings_contact_us));
        assertOpened("https://shop.example/pages/contact-us");
    }

    /** Dark mode: the switch (on by default) turns the app's night mode off, then on again. */
    @Test
    public void darkModeSwitchSetsNightMode() {
        openSettings();
        click(app.getText(R.string.settings_dark_mode));
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_dark_mode", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        openSettings();
        click(app.getText(R.string.settings_dark_mode));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
