package com.calrorex.sensor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.featureflag.Feature;
import com.calrorex.sensor.featureflag.FeatureFlagManager;
import com.calrorex.sensor.view.camera.CameraFragment;
import com.calrorex.sensor.view.home.HomeFragment;
import com.calrorex.sensor.view.parking.ParkingFragment;
import com.calrorex.sensor.view.settings.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The tab screen. The extra SELECTED_TAB holds the navigation id of the tab to show; sub-screens
 * pushed by FragmentNavigator into fragment_container are popped by back or Up.
 */
public class MainTabActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds a menu item id such as R.id.navigation_parking. A missing extra shows home.
     */
    public static final String EXTRA_SELECTED_TAB = "SELECTED_TAB";

    /**
     * True while the screen is resumed; the service then leaves the parking screen alone.
     */
    public static boolean isVisible = false;

    /**
     * True from creation to destruction; the service then posts no camera notification.
     */
    public static boolean isRunning = false;

    private BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // Static, so it is shared by every instance; the last lifecycle call sets it.
        isRunning = true;

        navigation = findViewById(R.id.navigation);
        // The camera tab is only for accounts granted the camera feature.
        if (!FeatureFlagManager.canAccessFeature(UserDAO.getInstance().getCurrentUser(this), Feature.CAMERA)) {
            // Removed before any tab is selected, so a camera id in the extra falls back to home
            // in selectTab.
            navigation.getMenu().removeItem(R.id.navigation_camera);
        }
        // Must be set before selectTab, because setSelectedItemId loads the first fragment through
        // this listener.
        navigation.setOnNavigationItemSelectedListener(this);

        // A recreated activity (e.g. after a dark mode change) keeps its tab and fragments.
        if (savedInstanceState == null) {
            selectTab(getIntent().getIntExtra(EXTRA_SELECTED_TAB, R.id.navigation_home));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the intent that first started the activity.
        setIntent(intent);
        selectTab(intent.getIntExtra(EXTRA_SELECTED_TAB, R.id.navigation_home));
    }

    /**
     * Shows the tab with the given navigation id; an id not in the bar (a hidden camera tab) shows
     * home.
     */
    public void selectTab(int tabId) {
        // findItem returns null for ids removed from the bar, such as a hidden camera tab.
        if (navigation.getMenu().findItem(tabId) == null) {
            tabId = R.id.navigation_home;
        }
        // Also runs the listener when the tab is already selected, which reloads it.
        navigation.setSelectedItemId(tabId);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        if (item.getItemId() == R.id.navigation_parking) {
            fragment = new ParkingFragment();
        } else if (item.getItemId() == R.id.navigation_camera) {
            fragment = new CameraFragment();
        } else if (item.getItemId() == R.id.navigation_settings) {
            fragment = new SettingsFragment();
        } else {
            fragment = new HomeFragment();
        }

        // Sub-screens pushed on the previous tab are dropped first.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Immediate, so the pops finish before the replace below; a queued pop could undo the new
        // tab.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Not added to the back stack, so back on a tab leaves the activity rather than returning
        // to the previous tab.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With no sub-screen pushed, nothing is popped.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static, like isRunning: with two instances, the last onResume or onPause decides.
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared by any instance's destruction, even when another instance is still running.
        isRunning = false;
    }
}
