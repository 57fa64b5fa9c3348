/*
 * Launches MainActivity once under Robolectric with a launcher intent and only the install-time
 * permissions, then collects every activity that launch started. It rebuilds each one in the order
 * it was started and prints the screen's class name, its title and its visible text. A StubServer
 * on port 8080 runs for the whole walk and is stopped at the end. printTexts walks each screen's
 * view tree depth-first.
 */
package com.calrorex.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The start, not a test (the test run leaves it out): launches MainActivity as the launcher does
 * on a new install, with the stand-in server on the port that server_url names, and prints each
 * screen that opens. Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so it is already listening for the whole walk of
        // screens.
        StubServer server = StubServer.start(8080);
        Application app = RuntimeEnvironment.getApplication();
        // An install grants the normal permissions; location waits for the user.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() runs create, start and resume and makes the activity visible. Activities that
        // MainActivity starts are only recorded by the shadow application and are not built here.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity hands back the most recently started intent first, so this list
        // fills newest-first until it returns null.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        // Reversed so screens print in the order MainActivity started them. For example, a landing
        // screen started before a permission setup screen prints first.
        Collections.reverse(started);
        for (Intent intent : started) {
            // asSubclass throws ClassCastException if the started class is not an Activity, so a
            // non-activity intent stops the run here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            // Uses the support action bar's title when an AppCompat screen has one, and falls back
            // to the window title otherwise.
            CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                    ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
            System.out.println("Screen: " + type.getSimpleName() + ", title: " + title);
            printTexts(screen.getWindow().getDecorView());
        }
        server.stop();
    }

    /**
     * A view that is not shown ends the walk for its whole subtree, since isShown is false when
     * the view or any ancestor is hidden.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Text takes precedence over hint. An empty TextView with a hint prints the hint in
        // brackets, and one with neither prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
