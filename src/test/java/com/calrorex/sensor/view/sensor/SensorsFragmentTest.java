/*
 * Drives the sensors list reached from the settings tab against a local StubServer, checking the
 * server, the local sensor DAO and the Bluetooth controller after each user action. Every test
 * first resets the shared singletons, starts the server and signs a user in, so no DAO or
 * controller state carries over between tests. store registers a sensor on the server, links it to
 * that user and saves it locally. It must run before openSensors, because the list is filled from
 * the local DAO when the screen is built. row and text then read the current adapter contents, and
 * the tests click the returned views to trigger edits and deletes.
 */
package com.calrorex.sensor.view.sensor;

import static com.calrorex.sensor.ServerAnswers.http;
import static com.calrorex.sensor.ServerAnswers.signIn;
import static com.calrorex.sensor.ServerAnswers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.InstallLocation;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.view.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 5: the sensors screen in settings, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SensorsFragmentTest {

    /**
     * Set in setUp for each test; store needs both the server and the signed-in user's id and
     * token.
     */
    private StubServer server;
    private Application app;
    private User user;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts so the DAO and Bluetooth controller singletons hold
        // nothing from an earlier test.
        AddSensorTest.resetSingletons();
        // The port actually used is read back later with getPort() when the base URL has to be
        // restored.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The returned user supplies the id and token for every link and unlink call in these
        // tests.
        user = signIn(server, app, "tester1@alpha.example", "secret12");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A sensor registered on the server, linked to the user and stored locally. */
    private CalrorexSensor store(String deviceId, InstallLocation location, int battery) throws Exception {
        CalrorexSensor sensor = new CalrorexSensor();
        sensor.setDeviceId(deviceId);
        // The name is the fixed prefix plus the enum name, so FRONT gives exactly the row text
        // asserted in manageSensors.
        sensor.setDeviceName("CALROREX " + location);
        sensor.setInstallLocation(location);
        // A clearance of 10 is the start value that the edit screen's picker must show.
        sensor.setClearance(10);
        DeviceInfo info = new DeviceInfo();
        info.setBattery(battery);
        sensor.setDeviceInfo(info);
        // The server issues the sensor id in its POST answer, and every later DELETE on that
        // sensor uses this id.
        sensor.setSensorId(http(server, "POST", "sensors", null, "{}").getString("id"));
        // Asserting 200 here makes a failed link fail during setup instead of surfacing later as a
        // confusing delete result.
        assertEquals(200, http(server, "PUT", "users/" + user.getUserId() + "/sensors/" + sensor.getSensorId(), user.getToken(), null).getInt("status"));
        CalrorexSensorDAO.getInstance().addNewSensor(sensor);
        // Saving to storage lets loadAll reread the sensor, so the tests can tell persisted
        // changes from in-memory ones.
        CalrorexSensorDAO.getInstance().saveAll(app);
        return sensor;
    }

    /** Opens settings, devices, sensors, as the user does. */
    private ListView openSensors() {
        Intent intent = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_settings);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        // Idling the main looper runs the pending fragment transactions; without it
        // findFragmentById would still return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("key_sub_devices").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("key_manage_sensors").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sensors screen is looked up by its tag rather than its container, and the title
        // check below confirms it is the one actually shown.
        SensorsFragment fragment = (SensorsFragment) activity.getSupportFragmentManager().findFragmentByTag("SENSORS");
        assertEquals(activity.getString(R.string.settings_manage_sensors), activity.getSupportActionBar().getTitle());
        return fragment.getView().findViewById(R.id.list_view_sensors);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row from its current data; the
        // tests click views on these rows to reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void manageSensors() throws Exception {
        // The two sensors differ in battery (80 and 55), so each row's detail text shows which
        // sensor it belongs to.
        CalrorexSensor front = store("AA:BB:CC:00:00:01", InstallLocation.FRONT, 80);
        CalrorexSensor back = store("AA:BB:CC:00:00:02", InstallLocation.BACK, 55);
        // The server has lost the back sensor, which is still linked to the user.
        http(server, "DELETE", "sensors/" + back.getSensorId(), null, null);
        // The front sensor is connected.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(front.getDeviceId());
        SensorBluetoothController.getInstance().connectNewSensor(app, device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The connected callback is fired by hand so the controller counts the front sensor as
        // available, which the delete must later undo.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        ListView list = openSensors();
        // Both rows appear even though the server lost the back sensor, because the list comes
        // from the local DAO.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CALROREX FRONT", text(row(list, 0), R.id.text_view_sensor));
        assertEquals("Battery: 80%", text(row(list, 0), R.id.text_view_sensor_detail));
        assertEquals("Battery: 55%", text(row(list, 1), R.id.text_view_sensor_detail));

        // A row opens the edit screen; the clearance picked there is saved when it stops.
        row(list, 0).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditSensorActivity.class.getName(), edit.getComponent().getClassName());
        ActivityController<EditSensorActivity> editor = Robolectric.buildActivity(EditSensorActivity.class, edit).setup();
        NumberPicker picker = editor.get().findViewById(R.id.number_picker_clearance);
        // The picker starts at the clearance stored by store.
        assertEquals(10, picker.getValue());
        picker.setValue(25);
        // NumberPicker.setValue does not notify the listener, so the change is delivered by
        // calling the listener with old 10 and new 25.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 25);
        // Stopping the editor is what saves the clearance; loadAll then rereads storage, proving
        // 25 was written and is not only in memory.
        editor.pause().stop();
        CalrorexSensorDAO.getInstance().loadAll(app);
        assertEquals(25, CalrorexSensorDAO.getInstance().getSensorForDeviceID(front.getDeviceId()).getClearance());

        // Delete both: deleted on the server and unlinked, disconnected, removed and saved; the
        // server's 404 for the lost one still deletes it.
        row(list, 0).findViewById(R.id.image_view_delete).performClick();
        // The delete finishes off the main thread, so the test waits until one sensor is left and
        // the progress dialog is closed.
        waitFor(() -> CalrorexSensorDAO.getInstance().getCalrorexSensors().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // With the front sensor gone, row 0 is now the back sensor, whose server record is already
        // deleted.
        row(list, 0).findViewById(R.id.image_view_delete).performClick();
        waitFor(() -> CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(SensorBluetoothController.getInstance().getAvailableDeviceIDs().contains(front.getDeviceId()));
        // A 404 for the front sensor shows the screen deleted it on the server.
        assertEquals(404, http(server, "DELETE", "sensors/" + front.getSensorId(), null, null).getInt("status"));
        for (CalrorexSensor sensor : new CalrorexSensor[]{front, back}) {
            // A 404 on unlinking shows the screen already removed each link, including the lost
            // sensor's.
            assertEquals(404, http(server, "DELETE", "users/" + user.getUserId() + "/sensors/" + sensor.getSensorId(), user.getToken(), null).getInt("status"));
        }
        // Reloading from storage checks that the removals were saved, not just dropped from the
        // in-memory list.
        CalrorexSensorDAO.getInstance().loadAll(app);
        assertTrue(CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty());
    }

    /**
     * Offline the delete sends nothing; a server that cannot be reached keeps the sensor; leaving
     * drops the answer; an edit screen for an unknown sensor closes.
     */
    @Test
    public void failedDeleteKeepsSensor() throws Exception {
        CalrorexSensor front = store("AA:BB:CC:00:00:01", InstallLocation.FRONT, 80);
        ListView list = openSensors();
        // The active network is kept so it can be restored after simulating offline with null.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline the click only shows a toast, and the absent dialog shows that no request was
        // started.
        row(list, 0).findViewById(R.id.image_view_delete).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Points requests at port 1, where the test expects nothing to answer, so the delete
        // request fails.
        NetworkConfig.setBaseUrl("http://127.0.0.1:1/");
        row(list, 0).findViewById(R.id.image_view_delete).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.delete_calrorex_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the sensor stays in both the DAO and the list.
        assertNotNull(CalrorexSensorDAO.getInstance().getSensorForDeviceID(front.getDeviceId()));
        assertEquals(1, list.getAdapter().getCount());

        // The user leaves before the answer comes: it is dropped, and deleting again removes the sensor.
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
        // The handler records any exception thrown on another thread, for instance by an answer
        // that arrives after the screen has gone; the array lets the lambda write to it.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // The delete view is taken before the screen is popped, so the click below starts a
        // request for a fragment that is no longer shown.
        View delete = row(list, 0).findViewById(R.id.image_view_delete);
        ((MainTabActivity) list.getContext()).getSupportFragmentManager().popBackStackImmediate();
        delete.performClick();
        // openSensors builds a new activity and screen; deleting from it must remove the sensor
        // even though the first request's answer was dropped.
        row(openSensors(), 0).findViewById(R.id.image_view_delete).performClick();
        waitFor(() -> CalrorexSensorDAO.getInstance().getCalrorexSensors().isEmpty());
        // A null here means handling the dropped answer threw nothing on any thread.
        assertNull(crash[0]);

        // This device id was never stored, so the edit screen has no sensor to show and must close
        // at once with a toast.
        EditSensorActivity editor = Robolectric.buildActivity(EditSensorActivity.class,
                new Intent(app, EditSensorActivity.class).putExtra(EditSensorActivity.EXTRA_SENSOR_ID, "AA:BB:CC:00:00:07")).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(app.getString(R.string.edit_sensor_failed), ShadowToast.getTextOfLatestToast());
    }
}
