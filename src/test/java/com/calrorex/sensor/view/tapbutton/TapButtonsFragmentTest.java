/*
 * Checks the tap-button list reached through MainTabActivity's settings screens. Buttons are saved
 * through the DAO, each row shows a name and battery, and the delete icon asks the server before
 * the button is removed from the phone. The first test covers a normal delete, a delete the server
 * answers with 404, and a delete whose answer comes after the user left the list. The second test
 * covers having no network and an unreachable server, where the button stays. store runs before
 * openTapButtons so the list already holds the buttons when it first appears.
 */
package com.calrorex.sensor.view.tapbutton;

import static com.calrorex.sensor.ServerAnswers.http;
import static com.calrorex.sensor.view.tapbutton.AddTapButtonTest.readyPhone;
import static com.calrorex.sensor.ServerAnswers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.view.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Job 7: the tap-button list under Settings, Devices. */
@RunWith(RobolectricTestRunner.class)
public class TapButtonsFragmentTest {

    @Test
    public void listsButtonsWithBatteryAndDeletesThemEvenWhenServerLostThem() throws Exception {
        StubServer server = StubServer.start(0);
        User user = readyPhone(server);
        // POST registers a tap with no user and returns its id; the PUT then links it to the user,
        // so the first button's delete has a real server record behind it.
        String tapId = http(server, "POST", "taps", null, "{}").getString("id");
        http(server, "PUT", "users/" + user.getUserId() + "/taps/" + tapId, user.getToken(), null);
        // The second button uses tap id 999, which the server never issued. Its battery of -1
        // makes button() give it no device info, so only the first row's battery text is checked.
        store(button("00:11:22:33:44:10", "Front button", tapId, 87), button("00:11:22:33:44:11", "Old button", "999", -1));

        ActivityController<MainTabActivity> controller = openTapButtons();
        ListView list = controller.get().findViewById(R.id.list_view_tap_buttons);
        assertEquals("Front button", text(list, 0, R.id.text_view_tap_button));
        assertEquals("Battery: 87%", text(list, 0, R.id.text_view_tap_button_detail));
        assertEquals("Old button", text(list, 1, R.id.text_view_tap_button));

        // The waits below poll this same list object, so they depend on the DAO removing entries
        // from it in place.
        List<CalrorexTapButton> stored = CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons();
        list.getChildAt(0).findViewById(R.id.image_view_delete).performClick();
        // The progress dialog stays up while the server call runs. Waiting for both the shorter
        // list and the closed dialog makes sure the whole delete has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> stored.size() == 1 && !progress.isShowing());
        assertEquals("Old button", stored.get(0).getDeviceName());
        // The server knows nothing of the second button (404): it is removed all the same.
        // The user leaves before that answer comes: it is dropped, and deleting again removes it.
        Throwable[] crash = new Throwable[1];
        // Records any uncaught exception from any thread, such as the late answer reaching the
        // fragment that has gone, so the assertNull below fails the test instead of the crash
        // being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        shadowOf(list).populateItems();
        // The delete icon is fetched before the back stack is popped, so the click lands on a view
        // of the fragment that has already left.
        var delete = list.getChildAt(0).findViewById(R.id.image_view_delete);
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        delete.performClick();
        ((PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("key_manage_tap_buttons").performClick();
        // Idling lets the list fragment open again before its new list view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = controller.get().findViewById(R.id.list_view_tap_buttons);
        shadowOf(again).populateItems();
        again.getChildAt(0).findViewById(R.id.image_view_delete).performClick();
        // Waits until both the DAO and the reopened list's adapter are empty, so the second delete
        // has reached both the data and the screen.
        waitFor(() -> stored.isEmpty() && again.getAdapter().getCount() == 0);
        assertNull(crash[0]);

        // Reloading from storage shows that the removals were saved, not only made in memory.
        CalrorexTapButtonDAO.getInstance().loadAll(controller.get());
        assertTrue(stored.isEmpty());
        controller.get().findViewById(R.id.fab_button_add).performClick();
        // The add button only starts AddTapButtonActivity; the test reads the started intent
        // rather than running that activity.
        assertEquals(AddTapButtonActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A 404 for both the tap and its link to the user shows that the first delete removed both
        // on the server.
        assertEquals(404, http(server, "DELETE", "taps/" + tapId, null, null).getInt("status"));
        assertEquals(404, http(server, "DELETE", "users/" + user.getUserId() + "/taps/" + tapId, user.getToken(), null).getInt("status"));
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void keepsButtonWhenOfflineOrServerFails() throws Exception {
        StubServer server = StubServer.start(0);
        readyPhone(server);
        store(button("00:11:22:33:44:12", "Front button", "1", 50));
        ActivityController<MainTabActivity> controller = openTapButtons();
        ListView list = controller.get().findViewById(R.id.list_view_tap_buttons);
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be restored later; setting it to null makes
        // the app see no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.image_view_delete).performClick();
        assertEquals(controller.get().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // With no network the delete is refused before any progress dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // Online again, but the server is gone.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Stopping the server makes the delete request fail, which must show the failure toast and
        // keep the button.
        server.stop();
        list.getChildAt(0).findViewById(R.id.image_view_delete).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(controller.get().getString(R.string.delete_tap_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().size());
        controller.pause().stop().destroy();
    }

    /** The tab screen's Settings tab, then Devices, then Manage tap buttons, as the user goes. */
    private static ActivityController<MainTabActivity> openTapButtons() {
        // EXTRA_SELECTED_TAB opens the settings tab directly, without a tap on the tab bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class)
                .putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_settings);
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        // Each key is clicked on whichever preference fragment is in the container at that moment.
        // Idling after each click lets the fragment transaction finish before the next lookup.
        for (String key : new String[]{"key_sub_devices", "key_manage_tap_buttons"}) {
            Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            ((PreferenceFragmentCompat) shown).findPreference(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(controller.get().getString(R.string.settings_manage_tap_buttons), controller.get().getSupportActionBar().getTitle());
        // Rows are populated here, so callers can reach them through getChildAt right away.
        shadowOf((ListView) controller.get().findViewById(R.id.list_view_tap_buttons)).populateItems();
        return controller;
    }

    private static CalrorexTapButton button(String address, String name, String tapId, int battery) {
        CalrorexTapButton button = new CalrorexTapButton();
        button.setDeviceId(address);
        button.setDeviceName(name);
        button.setTapId(tapId);
        // A negative battery leaves the device info null, standing for a button that never
        // reported its battery.
        if (battery >= 0) {
            DeviceInfo info = new DeviceInfo();
            info.setBattery(battery);
            button.setDeviceInfo(info);
        }
        return button;
    }

    private static void store(CalrorexTapButton... buttons) {
        for (CalrorexTapButton button : buttons) {
            CalrorexTapButtonDAO.getInstance().addNewTapButton(button);
        }
        // saveAll writes the buttons to the phone's storage, so the fragment and loadAll see the
        // same set.
        CalrorexTapButtonDAO.getInstance().saveAll(RuntimeEnvironment.getApplication());
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt works only after populateItems, and only for rows that were laid out.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
