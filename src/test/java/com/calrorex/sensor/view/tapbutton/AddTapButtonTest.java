/*
 * Drives adding a tap button from start to end under Robolectric. A stub server is started and
 * readyPhone signs in and prepares Bluetooth. The test then walks AddTapButtonActivity from its
 * welcome title through scanning and connecting to finishing, and checks the button both in the
 * local DAO and on the server. readyPhone, readyBluetooth and device are public static so other
 * tests can reuse them. readyBluetooth resets process-wide scan and device state, so it has to run
 * before any test that scans or connects.
 */
package com.calrorex.sensor.view.tapbutton;

import static com.calrorex.sensor.ServerAnswers.http;
import static com.calrorex.sensor.ServerAnswers.signIn;
import static com.calrorex.sensor.ServerAnswers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothTest;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 6: adding a tap button through AddTapButtonActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddTapButtonTest {

    @Test
    public void addsFoundButtonOnServerAndStoresIt() throws Exception {
        // Each test starts its own server and stops it at the end, so accounts and taps don't
        // carry over between tests.
        StubServer server = StubServer.start(0);
        User user = readyPhone(server);
        ActivityController<AddTapButtonActivity> controller = Robolectric.buildActivity(AddTapButtonActivity.class).setup();
        AddTapButtonActivity activity = controller.get();
        assertEquals(activity.getString(R.string.welcome), activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.button_setup).performClick();
        // Idling the main looper runs the work posted by the click, so the title has moved to the
        // selection step before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_tap_button), activity.getSupportActionBar().getTitle());
        // The user looks away (screen off and on), and a dialog covers the screen for a moment.
        controller.pause().stop().restart().start().resume();
        // getSingleLeScanCallback below expects exactly one registered LE scan callback, so these
        // lifecycle round trips must leave one scan running, not none and not two.
        controller.pause().resume();

        // The scan finds a sensor and a tap button; only the button is offered.
        BluetoothDevice sensor = device("00:11:22:33:44:01", "CALROREX");
        BluetoothDevice button = device("00:11:22:33:44:02", "Tap Button");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The sensor's name keeps it out of the list, and the second report of the same button at
        // a stronger signal of -40 must not add a row. Three reports therefore leave a count of 1.
        // Empty scan records are enough here.
        scan.onLeScan(sensor, -50, new byte[0]);
        scan.onLeScan(button, -50, new byte[0]);
        scan.onLeScan(button, -40, new byte[0]);
        ListView list = activity.findViewById(R.id.list_view_tap_buttons);
        assertEquals(1, list.getAdapter().getCount());
        // populateItems lays out the list rows so performItemClick can find row 0; it returns true
        // only when a click listener handled the click.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(0));

        // The helper from TapButtonBluetoothTest plays the button's side of the connection and
        // reports battery 87, which must later appear in the stored device info.
        TapButtonBluetoothTest.playTapButton(button, 87);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connected_to_tap_button), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.finish_setup), activity.getSupportActionBar().getTitle());

        // Storing and registering run asynchronously, so waitFor polls until the activity finishes
        // itself before the DAO is read.
        waitFor(activity::isFinishing);
        CalrorexTapButton stored = CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(button.getAddress());
        assertEquals("Tap Button", stored.getDeviceName());
        assertEquals(87, stored.getDeviceInfo().getBattery());
        // Stored on the phone, and registered and linked on the server.
        CalrorexTapButtonDAO.getInstance().loadAll(activity);
        // Reloading from storage and getting the same tap id shows that the button was saved, not
        // only held in memory.
        assertEquals(stored.getTapId(), CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(button.getAddress()).getTapId());
        // The DELETE with the user's token answers 200 only if the server has this tap linked to
        // this user, which proves both the registration and the link.
        assertEquals(200, http(server, "DELETE", "users/" + user.getUserId() + "/taps/" + stored.getTapId(), user.getToken(), null).getInt("status"));
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Points the app at server and signs in a new account there, with Bluetooth ready. */
    public static User readyPhone(StubServer server) throws Exception {
        // Signs in through the application context, so every activity built afterwards sees the
        // same signed-in user.
        User user = signIn(server, RuntimeEnvironment.getApplication(), "tester1@alpha.example", "secret123");
        readyBluetooth();
        return user;
    }

    /**
     * Bluetooth and location on, with their permissions. The scanner and the controller are
     * process-wide, so the scan and links of earlier tests are dropped.
     */
    public static void readyBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Turning on the adapter and the GPS provider lets the activity get past its Bluetooth and
        // location checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stopping the scan leaves no LE callback registered, so the next scan's callback is the
        // single one a test picks up.
        BLEScannerController.getInstance().stopScan(app);
        TapButtonBluetoothController.getInstance().clearDevices();
    }

    /**
     * The name is set on the shadow, so scanning code reads it back through getName like an
     * advertised name.
     */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

}
