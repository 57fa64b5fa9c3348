/*
 * Tests registration from the landing screen against a local StubServer. Each test starts the
 * server on a free port and points NetworkConfig at it, so requests from the form reach it; the
 * server is stopped afterwards. submit builds a fresh landing screen for each call, fills in the
 * three fields and presses register. The server's answers come asynchronously, so the checks poll
 * with waitFor until the expected state appears.
 */
package com.calrorex.sensor.view.register;

import static com.calrorex.sensor.ServerAnswers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        server = StubServer.start(0);
        // The trailing slash lets request paths be appended directly.
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void submit(String email, String password, String confirm) {
        // A new screen for each submission means no field text or earlier state carries over.
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((TextView) landing.findViewById(R.id.text_view_email)).setText(email);
        ((TextView) landing.findViewById(R.id.text_view_password)).setText(password);
        ((TextView) landing.findViewById(R.id.text_view_password_confirm)).setText(confirm);
        landing.findViewById(R.id.button_register).performClick();
    }

    /** Job 2: a good form creates the account, signs it in, stores it and opens the tabs; a taken e-mail shows the server's text. */
    @Test
    public void registersSignsInAndOpensTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        submit("tester1@alpha.example", "secret1", "secret1");
        // Waits until a signed-in user with an e-mail has been stored.
        waitFor(() -> UserDAO.getInstance().getCurrentUser(app).getEmail() != null);
        User user = UserDAO.getInstance().getCurrentUser(app);
        assertEquals("tester1@alpha.example", user.getEmail());
        assertNotNull(user.getUserId());
        assertNotNull(user.getToken());
        // peek waits without consuming the intent, so the following get still finds it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
        // Exactly NEW_TASK and CLEAR_TASK, which leave no landing screen to go back to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tabs.getFlags());

        // The same e-mail a second time must be refused by the server.
        submit("tester1@alpha.example", "other12", "other12");
        // A count of one is the refusal toast; the first registration showed no toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
        // The stored session is not replaced by the refused attempt.
        assertEquals(user.getToken(), UserDAO.getInstance().getCurrentUser(app).getToken());
    }

    /** Offline, mismatch, too short and bad e-mail are refused, in that order, before any request. */
    @Test
    public void refusesBadForms() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline case.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // This form fails every check, yet the offline message is the one shown, because
        // connectivity is checked first.
        submit("bad", "1", "2");
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Each form passes the checks before its expected one. Five characters is refused as too
        // short, while six passes.
        String[][] forms = {
                {"bad", "1", "2", app.getString(R.string.passwords_not_matching)},
                {"bad", "12345", "12345", app.getString(R.string.password_too_short)},
                {"tester1@alpha", "123456", "123456", app.getString(R.string.invalid_email)},
        };
        for (String[] form : forms) {
            submit(form[0], form[1], form[2]);
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
        }
        // Four toasts: the offline one plus one per form.
        assertEquals(4, ShadowToast.shownToastCount());
        // No dialog and no started screen means no request got under way.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
