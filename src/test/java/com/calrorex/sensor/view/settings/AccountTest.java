/*
 * Exercises the account settings screens, changing the password, logging out and removing the
 * account, against a local StubServer. Each test points the app's base URL at that server, and
 * some tests point it at an unreachable port for a while to check the failure path. signedIn
 * creates the account and stores one sensor and one tap button both locally and on the server.
 * clickAccount reaches the account screen through the settings tab, building one activity per test
 * the first time it is called. awaitSignedOut then checks the landing screen, the cleared user and
 * the emptied device lists, and direct server calls confirm what was deleted or changed.
 */
package com.calrorex.sensor.view.settings;

import static com.calrorex.sensor.ServerAnswers.http;
import static com.calrorex.sensor.ServerAnswers.signIn;
import static com.calrorex.sensor.ServerAnswers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.landing.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Shared by signIn and credentials, so the session checks use the account the tests signed in
     * with.
     */
    private static final String EMAIL = "tester1@alpha.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept so a test can restore the real server after pointing requests at an unreachable port.
     */
    private String base;
    /**
     * Null until the first clickAccount call, which builds it and then reuses it for the rest of
     * the test.
     */
    private MainTabActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        NetworkConfig.setBaseUrl(base);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String credentials(String password) {
        // The JSON body for POST sessions; values are inserted without escaping, so the password
        // must not contain quotes.
        return "{\"email\":\"" + EMAIL + "\",\"password\":\"" + password + "\"}";
    }

    /** An account on the server, signed in on the phone, with a sensor and a tap button stored and on the server. */
    private User signedIn() throws Exception {
        // The password secret1 is the one the session checks below expect to stop working after a
        // change or removal.
        User user = signIn(server, app, EMAIL, "secret1");
        CalrorexSensor sensor = new CalrorexSensor();
        sensor.setDeviceId("AA:00");
        // The server issues the id, so a later DELETE with the same id can show whether the app
        // deleted the sensor there.
        sensor.setSensorId(http(server, "POST", "sensors", null, "{}").getString("id"));
        CalrorexSensorDAO.getInstance().addNewSensor(sensor);
        CalrorexTapButton tap = new CalrorexTapButton();
        tap.setDeviceId("BB:00");
        tap.setTapId(http(server, "POST", "taps", null, "{}").getString("id"));
        CalrorexTapButtonDAO.getInstance().addNewTapButton(tap);
        return user;
    }

    /** Settings tab, then Account (once), then the account preference with the key. */
    private void clickAccount(String key) {
        // The first call builds the activity on the settings tab and calls itself with
        // key_sub_account; the inner call finds activity set, so it only opens Account before the
        // outer call clicks the requested key.
        if (activity == null) {
            Intent intent = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_settings);
            activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
            clickAccount("key_sub_account");
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signed out: nobody stored, no local sensors or tap buttons, the landing screen opened. */
    private void awaitSignedOut() throws InterruptedException {
        // Sign-out completes asynchronously, so the test polls until a started activity appears
        // before reading it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        // A new task: back does not return to the settings of the signed-out user.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, landing.getFlags());
        // The current user is still an object after sign-out, with its email cleared.
        assertNull(UserDAO.getInstance().getCurrentUser(app).getEmail());
        assertTrue(CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty());
        assertTrue(CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().isEmpty());
    }

    private void changePassword(String old, String password, String confirm) {
        // Assumes the change-password form is the fragment currently in the container.
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        ((TextView) form.findViewById(R.id.edit_text_old_password)).setText(old);
        ((TextView) form.findViewById(R.id.edit_text_new_password)).setText(password);
        ((TextView) form.findViewById(R.id.edit_text_new_password_repeat)).setText(confirm);
        form.findViewById(R.id.button_change_password).performClick();
    }

    /** Job 14: a short or mismatched new password is refused, and a wrong old one by the server; a good change signs out. */
    @Test
    public void changePasswordThenSignOut() throws Exception {
        User user = signedIn();
        clickAccount("key_change_password");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChangePasswordFragment);

        // The length check runs locally: the toast appears at once, with no request and no dialog
        // to wait for.
        changePassword("secret1", "1", "2");
        assertEquals(app.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        changePassword("secret1", "newpass1", "newpass2");
        assertEquals(app.getString(R.string.passwords_not_matching), ShadowToast.getTextOfLatestToast());

        // The server refuses a wrong old password (403) and keeps the old one, so only the second change goes through.
        changePassword("wrong1", "badpass1", "badpass1");
        // The wrong old password does reach the server, so the test waits for the progress dialog
        // to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // This is a literal, not a string resource.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        changePassword("secret1", "newpass1", "newpass1");
        // Only a successful change signs the user out.
        awaitSignedOut();
        assertEquals(app.getString(R.string.password_change_done), ShadowToast.getTextOfLatestToast());
        // Old password 401, refused new password 401 and changed password 201 show that only the
        // second change took effect.
        assertEquals(401, http(server, "POST", "sessions", null, credentials("secret1")).getInt("status"));
        assertEquals(401, http(server, "POST", "sessions", null, credentials("badpass1")).getInt("status"));
        assertEquals(201, http(server, "POST", "sessions", null, credentials("newpass1")).getInt("status"));
        // A 404 on deleting the old session shows the sign-out also ended it on the server.
        assertEquals(404, http(server, "DELETE", "sessions", user.getToken(), null).getInt("status"));
    }

    /** Logout: a failing server keeps the user; the server's sign-out, or its 404 for an ended session, signs out. */
    @Test
    public void logout() throws Exception {
        User user = signedIn();
        NetworkConfig.setBaseUrl("http://127.0.0.1:1/");
        clickAccount("key_logout");
        // Waiting for the first toast shows the failed request has been handled before the kept
        // state is checked.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.logout_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, UserDAO.getInstance().getCurrentUser(app).getEmail());
        // The failed logout leaves the stored sensor in place as well as the user.
        assertEquals(1, CalrorexSensorDAO.getInstance().getCalrorexSensors().size());

        NetworkConfig.setBaseUrl(base);
        clickAccount("key_logout");
        awaitSignedOut();
        assertEquals(404, http(server, "DELETE", "sessions", user.getToken(), null).getInt("status"));

        // Restores the user with its already ended token and adds a sensor, so this logout gets a
        // 404 from the server and must still sign out.
        UserDAO.getInstance().setCurrentUser(app, user);
        CalrorexSensorDAO.getInstance().addNewSensor(new CalrorexSensor());
        clickAccount("key_logout");
        awaitSignedOut();
    }

    /** Account removal, once confirmed: the devices are deleted on the server (a 404 counts as deleted), then the user. */
    @Test
    public void removeAccountDeletesDevicesThenUser() throws Exception {
        User user = signedIn();
        CalrorexSensor unknown = new CalrorexSensor();
        unknown.setDeviceId("AA:01");
        // The server never issued this id, so deleting it returns 404, which removal must treat as
        // deleted.
        unknown.setSensorId("999");
        CalrorexSensorDAO.getInstance().addNewSensor(unknown);
        // A camera with no server record must still be cleared locally.
        CalrorexCameraDAO.getInstance().addCamera(new CalrorexCamera());
        // get(0) relies on the list keeping insertion order, so it is the server-registered sensor
        // from signedIn rather than the unknown one.
        String sensorId = CalrorexSensorDAO.getInstance().getCalrorexSensors().get(0).getSensorId();
        String tapId = CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().get(0).getTapId();

        // A server that cannot be reached ends the removal and keeps the account.
        NetworkConfig.setBaseUrl("http://127.0.0.1:1/");
        clickAccount("key_remove_account");
        // Removal starts only after the positive button of the confirmation dialog is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // An unreachable server stops the removal, and the user stays signed in.
        assertEquals(EMAIL, UserDAO.getInstance().getCurrentUser(app).getEmail());
        NetworkConfig.setBaseUrl(base);
        clickAccount("key_remove_account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSignedOut();
        assertTrue(CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty());
        // The 404s for the sensor and tap button show both were deleted on the server before the
        // account.
        assertEquals(404, http(server, "DELETE", "sensors/" + sensorId, null, null).getInt("status"));
        assertEquals(404, http(server, "DELETE", "taps/" + tapId, null, null).getInt("status"));
        // A 401 for the old password shows the account itself was deleted.
        assertEquals(401, http(server, "POST", "sessions", null, credentials("secret1")).getInt("status"));
    }
}
