/*
 * Runs the add-sensor wizard from start to end: pages in a ViewPager, a BLE scan whose callback
 * the test calls, a connection played through the GATT shadows, and registration against a local
 * StubServer. setUp resets the Bluetooth and scanner singletons by reflection, starts the server,
 * grants the Bluetooth and location permissions and turns on the adapter and GPS, so the wizard's
 * checks pass. open stores one sensor at a given location and steps to the info page; toSearch
 * moves on to the search page; pickFirst taps the first listed device, and playConnect then
 * answers its connection. Pages are found by FragmentPagerAdapter's tag, so their views can be
 * reached while another page is showing.
 */
package com.calrorex.sensor.view.sensor;

import static com.calrorex.sensor.ServerAnswers.http;
import static com.calrorex.sensor.ServerAnswers.signIn;
import static com.calrorex.sensor.ServerAnswers.waitFor;
import static com.calrorex.sensor.controller.bluetooth.SensorBluetoothTest.battery;
import static com.calrorex.sensor.controller.bluetooth.SensorBluetoothTest.information;
import static com.calrorex.sensor.controller.bluetooth.SensorBluetoothTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.GattServices;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;
import com.calrorex.sensor.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** Job 4: the add-sensor wizard, with the stand-in server and a sensor played by the shadows. */
@RunWith(RobolectricTestRunner.class)
public class AddSensorTest {

    /**
     * ADDRESS is the sensor the wizard adds; STORED is the sensor already set up before the wizard
     * opens.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:01";
    private static final String STORED = "AA:BB:CC:00:00:09";

    private StubServer server;
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Resetting comes first so that no connection or scan left by an earlier test survives.
        resetSingletons();
        server = StubServer.start(0);
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the wizard never has to ask for these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // GPS is marked as enabled along with Bluetooth, so the location check passes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The controllers are process singletons; each test starts as a fresh process would. */
    static void resetSingletons() throws Exception {
        // Nulling the private static field named instance drops the existing object, and the test
        // relies on a new one being built on next use. Renaming that field makes getDeclaredField
        // throw.
        for (Class<?> type : new Class<?>[]{SensorBluetoothController.class, BLEScannerController.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The scan shows devices by name, and the name decides whether a device is listed.
        shadowOf(device).setName(name);
        return device;
    }

    /** The device offers these services, answers the connect through the app's callback, and its reads. */
    private static void playConnect(BluetoothDevice device, BluetoothGattService... offered) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT object is used because each pick opens another connection, and a second
        // pick must answer the newest one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService service : offered) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        // The services are added first and the app's callback is then told the device is
        // connected, so discovery finds them.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattService[] sensorServices() {
        // The battery service carries 87, which later shows up as the stored battery level.
        return new BluetoothGattService[]{information(), battery((byte) 87),
                service(GattServices.DEVICE_SERVICE_SENSOR, GattServices.DEVICE_CHARACTER_DISTANCE, null)};
    }

    private static View page(AddSensorActivity activity, int position) {
        // FragmentPagerAdapter tags each page as android:switcher, the pager id and the position,
        // so any page can be fetched by its index.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    private static int currentPage(AddSensorActivity activity) {
        // Idling lets a posted page change finish before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static String title(AddSensorActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** With a sensor stored at used, opens the wizard and passes the welcome; the used card is faded and off. */
    private static ActivityController<AddSensorActivity> open(InstallLocation used) {
        CalrorexSensor stored = new CalrorexSensor();
        stored.setDeviceId(STORED);
        stored.setInstallLocation(used);
        // Stores a sensor at the given location, so that card is shown faded to 0.5 and is
        // disabled.
        CalrorexSensorDAO.getInstance().addNewSensor(stored);
        ActivityController<AddSensorActivity> controller = Robolectric.buildActivity(AddSensorActivity.class).setup();
        AddSensorActivity activity = controller.get();
        assertEquals(activity.getString(R.string.welcome), title(activity));
        page(activity, 0).findViewById(R.id.button_setup).performClick();
        assertEquals(1, currentPage(activity));
        assertEquals(activity.getString(R.string.select_install_location), title(activity));
        View usedCard = page(activity, 1).findViewById(used == InstallLocation.FRONT ? R.id.card_view_front : R.id.card_view_back);
        View freeCard = page(activity, 1).findViewById(used == InstallLocation.FRONT ? R.id.card_view_back : R.id.card_view_front);
        assertEquals(0.5f, usedCard.getAlpha(), 0f);
        assertFalse(usedCard.isEnabled());
        assertTrue(freeCard.isEnabled());
        // Picking the free location moves the wizard to the info page at index 2.
        freeCard.performClick();
        assertEquals(2, currentPage(activity));
        return controller;
    }

    /** Info page, then clearance 20 (the picker offers 0-30); ends on the search page. */
    private static void toSearch(AddSensorActivity activity) {
        page(activity, 2).findViewById(R.id.button_next).performClick();
        assertEquals(3, currentPage(activity));
        NumberPicker picker = page(activity, 3).findViewById(R.id.number_picker_clearance);
        assertEquals(0, picker.getMinValue());
        assertEquals(30, picker.getMaxValue());
        // Set to 20, within the 0 to 30 range just checked; that value later appears as the stored
        // clearance.
        picker.setValue(20);
        page(activity, 3).findViewById(R.id.button_next).performClick();
        assertEquals(4, currentPage(activity));
        assertEquals(activity.getString(R.string.select_calrorex), title(activity));
    }

    private static void pickFirst(AddSensorActivity activity) {
        ListView list = page(activity, 4).findViewById(R.id.list_view_sensors);
        // The row view comes from the adapter itself, because performItemClick needs a view to
        // pass to the listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** The whole wizard; a server error on the way shows the retry dialog, and retry (after 2 s) ends it. */
    @Test
    public void addSensor() throws Exception {
        // The sign-in returns a token the server accepts. The ended user keeps the same id but
        // carries an unknown token, so linking the sensor fails.
        User user = signIn(server, app, "tester1@alpha.example", "secret12");
        User ended = new User();
        ended.setUserId(user.getUserId());
        ended.setToken("ended-session");
        UserDAO.getInstance().setCurrentUser(app, ended);
        // FRONT is taken, so the wizard adds the sensor at BACK, as the stored location check
        // below confirms.
        AddSensorActivity activity = open(InstallLocation.FRONT).get();
        toSearch(activity);
        // The scan reports a CALROREX sensor and another device; only the sensor is listed.
        BluetoothDevice sensor = device(ADDRESS, "CALROREX S1");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The headphones are scanned first, but only the sensor makes it into the list.
        scan.onLeScan(device("AA:BB:CC:00:00:02", "Headphones"), -60, new byte[0]);
        scan.onLeScan(sensor, -50, new byte[0]);
        ListView list = page(activity, 4).findViewById(R.id.list_view_sensors);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.isEnabled());
        pickFirst(activity);
        playConnect(sensor, sensorServices());

        // The server refuses to link the sensor for an ended session.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The failed link is reported in this dialog with the network-failure message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.add_sensor_network_failed), shadowOf(dialog).getMessage().toString());
        // The valid user is put back before the retry so that the second attempt succeeds.
        UserDAO.getInstance().setCurrentUser(app, user);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 1900 ms is not yet enough; the further 100 ms brings the total to 2000 ms, after which
        // the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Finishing also waits on the server's answer, so it is polled.
        waitFor(activity::isFinishing);

        // Stored with what the wizard and the device gave, and kept across a restart.
        CalrorexSensorDAO.getInstance().loadAll(app);
        // Loaded from storage again, so the values are checked as they were persisted.
        CalrorexSensor added = CalrorexSensorDAO.getInstance().getSensorForDeviceID(ADDRESS);
        assertEquals("CALROREX S1", added.getDeviceName());
        assertEquals(InstallLocation.BACK, added.getInstallLocation());
        assertEquals(20, added.getClearance());
        assertEquals("2.0", added.getDeviceInfo().getVersion());
        assertEquals("Calrorex", added.getDeviceInfo().getManufacturer());
        assertEquals(87, added.getDeviceInfo().getBattery());
        assertEquals(ADDRESS, added.getDeviceInfo().getAddress());
        // Two sensors: the one stored by open and the one just added. The DELETE that follows
        // succeeds only if the server linked the sensor to the user.
        assertEquals(2, CalrorexSensorDAO.getInstance().getCalrorexSensors().size());
        // Registered on the server and linked to the user (unlinking it succeeds).
        assertEquals(200, http(server, "DELETE", "users/" + user.getUserId() + "/sensors/" + added.getSensorId(), user.getToken(), null).getInt("status"));
    }

    /**
     * Back returns a page; a sensor found before its page exists is listed, one already set up is
     * not; the search goes on after the screen pauses or stops; a failed connect ends the spinner;
     * offline the retry dialog's cancel drops the connection and ends the setup.
     */
    @Test
    public void wizardPages() throws Exception {
        // BACK is taken, so FRONT is the free card.
        ActivityController<AddSensorActivity> controller = open(InstallLocation.BACK);
        AddSensorActivity activity = controller.get();
        // Back goes from the info page to the location page instead of closing the screen.
        activity.onBackPressed();
        assertEquals(1, currentPage(activity));
        page(activity, 1).findViewById(R.id.card_view_front).performClick();
        // This sensor is found before the search page exists, yet it must still be listed once
        // that page appears.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice sensor = device(ADDRESS, "Calrorex S2");
        scan.onLeScan(sensor, -50, new byte[0]);
        toSearch(activity);
        // The scan keeps going through a pause, so the next results still arrive.
        controller.pause().resume();
        // STORED is already set up and must be left out, so the list holds the early sensor first
        // and S3 second.
        scan.onLeScan(device(STORED, "CALROREX S1"), -50, new byte[0]);
        scan.onLeScan(device("AA:BB:CC:00:00:03", "CALROREX S3"), -50, new byte[0]);
        ListView list = page(activity, 4).findViewById(R.id.list_view_sensors);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(sensor, list.getAdapter().getItem(0));
        // A full stop and restart must not lose the listed devices.
        controller.pause().stop().restart().start().resume();

        // A sensor without its battery service fails the connect.
        View spinner = page(activity, 4).findViewById(R.id.progress_bar_loading);
        pickFirst(activity);
        // The spinner shows while the connection is being made.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Only the information service is offered; without the battery service the connection
        // fails.
        playConnect(sensor, information());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(activity.getString(R.string.connection_to_calrorex_failed), ShadowToast.getTextOfLatestToast());

        // The network goes away before the second pick, so the connection succeeds but
        // registration cannot run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pickFirst(activity);
        playConnect(sensor, sensorServices());
        assertEquals(5, currentPage(activity));
        assertEquals(activity.getString(R.string.finish_setup), title(activity));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_network)));
        // The device is still held as connected while the retry dialog is up.
        assertTrue(SensorBluetoothController.getInstance().getAvailableDeviceIDs().contains(ADDRESS));
        // Cancel drops the connection and ends the setup, and no sensor is stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(SensorBluetoothController.getInstance().getAvailableDeviceIDs().contains(ADDRESS));
        assertNull(CalrorexSensorDAO.getInstance().getSensorForDeviceID(ADDRESS));
    }
}
