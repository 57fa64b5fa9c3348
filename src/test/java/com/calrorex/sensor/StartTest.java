/*
 * Robolectric tests of how MainActivity routes a launch and how MainTabActivity builds its bottom
 * tabs. Each test grants permissions and may set the current user through UserDAO. It then builds
 * MainActivity, checks that it finishes, and pops the activities it started from the shadow
 * application, newest first. tabs() builds MainTabActivity and returns its navigation menu. The
 * last test also calls FeatureFlagManager directly to pin down how it matches e-mail addresses.
 */
package com.calrorex.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;

import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.featureflag.Feature;
import com.calrorex.sensor.featureflag.FeatureFlagManager;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.service.CalrorexSensorService;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.landing.LandingActivity;
import com.calrorex.sensor.view.parking.ParkingFragment;
import com.calrorex.sensor.view.permissions.PermissionSetupActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One application shared by every helper, so the permissions granted and the user set through
     * it are what the activities under test see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Only e-mail, id and token are filled in. A later call replaces the current user, which is
     * how the camera test switches accounts.
     */
    private void signIn(String email) {
        User user = new User();
        user.setEmail(email);
        user.setUserId("1");
        user.setToken("t");
        UserDAO.getInstance().setCurrentUser(app, user);
    }

    private Intent launch(Intent intent) {
        // MainActivity must finish during setup. Only the intent it started last is returned; any
        // earlier ones stay queued for the caller to pop.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Menu tabs(Intent intent) {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        // Returns the menu rather than the view, so tests can check both which items exist and
        // which one is checked.
        return ((BottomNavigationView) tabs.findViewById(R.id.navigation)).getMenu();
    }

    /** Job 1: nobody signed in opens the landing screen and starts the service; signed in with PARKING opens the parking tab. */
    @Test
    public void launcherOpensLandingOrParkingTab() {
        // Location and both Bluetooth permissions are granted, so the landing screen is the only
        // activity started, as the null check below confirms.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent opened = launch(new Intent(app, MainActivity.class));
        assertEquals(LandingActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Started services are queued apart from activities, so the service is found even after
        // the activity queue is empty.
        assertEquals(CalrorexSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        signIn("tester1@alpha.example");
        // With a user signed in, the PARKING extra must route to MainTabActivity. The opened
        // intent is then built to check the selected tab and the fragment shown.
        opened = launch(new Intent(app, MainActivity.class).putExtra("PARKING", true));
        assertEquals(MainTabActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, opened).setup().get();
        assertEquals(R.id.navigation_parking, ((BottomNavigationView) tabs.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ParkingFragment);
    }

    /** Missing location, or missing Bluetooth, opens the permission setup last, on top of the screen opened first. */
    @Test
    public void missingPermissionOpensSetupOnTop() {
        // Location is left ungranted, so the setup screen is started after the landing screen.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The last started comes out first.
        assertEquals(PermissionSetupActivity.class.getName(), launch(new Intent(app, MainActivity.class)).getComponent().getClassName());
        assertEquals(LandingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Second case: Bluetooth admin is revoked, location is granted and a user is signed in.
        // The screen under the setup screen is therefore MainTabActivity rather than landing.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("tester1@alpha.example");
        assertEquals(PermissionSetupActivity.class.getName(), launch(new Intent(app, MainActivity.class)).getComponent().getClassName());
        assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The camera tab only for an exactly matching granted e-mail; a hidden camera tab asked for shows home. */
    @Test
    public void cameraTabOnlyForGrantedAccounts() {
        // The same intent is used for both accounts; only the signed-in e-mail changes between the
        // two builds.
        Intent cameraTab = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_camera);
        signIn("tester1@alpha.example");
        Menu menu = tabs(cameraTab);
        assertNotNull(menu.findItem(R.id.navigation_camera));
        assertTrue(menu.findItem(R.id.navigation_camera).isChecked());

        // This address differs from the granted one only in letter case, yet the camera item is
        // removed and the selection falls back to home. The match is therefore case-sensitive.
        signIn("Tester1@alpha.example");
        menu = tabs(cameraTab);
        assertNull(menu.findItem(R.id.navigation_camera));
        assertTrue(menu.findItem(R.id.navigation_home).isChecked());

        // A trailing space, a null e-mail, a null feature and a fresh User each give false. The
        // last line shows that a second address is granted the camera.
        assertFalse(FeatureFlagManager.canAccessFeature("tester1@alpha.example ", Feature.CAMERA));
        assertFalse(FeatureFlagManager.canAccessFeature((String) null, Feature.CAMERA));
        assertFalse(FeatureFlagManager.canAccessFeature("tester2@beta.example", null));
        assertFalse(FeatureFlagManager.canAccessFeature(new User(), Feature.CAMERA));
        assertTrue(FeatureFlagManager.canAccessFeature("contact@beta.example", Feature.CAMERA));
    }
}
