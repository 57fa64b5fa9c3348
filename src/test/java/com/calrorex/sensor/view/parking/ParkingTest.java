/*
 * Exercises the parking tab against Bluetooth sensors simulated with Robolectric's GATT shadows.
 * Sensors are stored in CalrorexSensorDAO and connected through the SensorBluetoothController
 * singleton. The tab then writes start and stop commands to the parking characteristic and
 * switches notifications on the distance characteristic's descriptor. connect builds the service
 * the controller discovers, triggers the connection and returns the writable characteristic, whose
 * value holds the last command written. Readings are pushed in by calling the app's GATT callback
 * directly and idling the main looper, so the views update before their text is read.
 */
package com.calrorex.sensor.view.parking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.GattServices;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.view.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 11: the parking tab shows a stored, connected sensor's readings and starts and stops its
 * measuring through the parking characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {

    /**
     * Both sensors are stored up front, but the second one is connected only after the tab is
     * already showing.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final String LATE_ADDRESS = "11:22:33:44:55:77";

    /**
     * Empties both singletons so the next test starts with no devices and no stored sensors.
     */
    @After
    public void tearDown() {
        SensorBluetoothController.getInstance().clearDevices();
        CalrorexSensorDAO.getInstance().getCalrorexSensors().clear();
    }

    @Test
    public void parkingTabShowsReadingsAndStartsAndStopsTheSensor() {
        Application app = RuntimeEnvironment.getApplication();
        // Storing only records the sensor; the Bluetooth side is set up separately by connect.
        store(ADDRESS, "CALROREX-7");
        store(LATE_ADDRESS, "CALROREX-8");
        BluetoothGattCharacteristic parking = connect(app, ADDRESS);
        BluetoothGattService service = parking.getService();
        BluetoothGattCharacteristic distance = service.getCharacteristic(GattServices.DEVICE_CHARACTER_DISTANCE);
        BluetoothGattDescriptor config = distance.getDescriptor(GattServices.DEVICE_DESCRIPTOR_PARKING);
        // Index 0 is the GATT object that connectNewSensor opened for this device, and its
        // callback is the app's.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);

        // The extra opens the tab screen directly on the parking tab.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
                new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_parking)).setup();
        // Idling lets the tab's posted work run, including the start command write.
        shadowOf(Looper.getMainLooper()).idle();
        MainTabActivity activity = controller.get();

        assertEquals(View.GONE, activity.findViewById(R.id.text_view_no_sensors).getVisibility());
        assertEquals("CALROREX-7", text(activity, R.id.text_view_sensor));
        // The dash shows that no reading has arrived yet.
        assertEquals("Left: -", text(activity, R.id.text_view_distance_left));
        // Showing the tab wrote the start command, which turned the distance notifications on.
        assertEquals(GattServices.DEVICE_COMMAND_SENSOR_START, parking.getStringValue(0));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        // A stored sensor that the service connects while the tab is shown is started too, once its
        // connect-time reading is in.
        BluetoothGattCharacteristic lateParking = connect(app, LATE_ADDRESS);
        BluetoothGattCharacteristic lateDistance = lateParking.getService().getCharacteristic(GattServices.DEVICE_CHARACTER_DISTANCE);
        BluetoothGatt lateGatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LATE_ADDRESS)).getBluetoothGatts().get(0);
        // At this point the late sensor is connected, but nothing has been written to it.
        shadowOf(Looper.getMainLooper()).idle();
        // A null value shows that the start command waits for the connect-time reading.
        assertNull(lateParking.getValue());
        // These two bytes serve as the connect-time reading, and they are delivered with a success
        // status.
        lateDistance.setValue(new byte[]{50, 60});
        shadowOf(lateGatt).getGattCallback().onCharacteristicRead(lateGatt, lateDistance, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GattServices.DEVICE_COMMAND_SENSOR_START, lateParking.getStringValue(0));

        // The sensor notifies a reading: 30 cm left, 45 cm right.
        distance.setValue(new byte[]{30, 45});
        // A change callback is how a notification arrives. The two bytes, 30 and 45, come out as
        // the left and right values, one byte each.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, distance);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Left: 30", text(activity, R.id.text_view_distance_left));
        assertEquals("Right: 45", text(activity, R.id.text_view_distance_right));

        // Leaving the tab stops the sensor and its notifications.
        controller.pause().stop();
        // Stopping the screen posts the stop work, which runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The parking characteristic now holds the stop command, overwriting the earlier start
        // command.
        assertEquals(GattServices.DEVICE_COMMAND_SENSOR_STOP, parking.getStringValue(0));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
        // Destroy is run last, after the checks, so that what it does cannot mask what stopping
        // alone did.
        controller.destroy();
    }

    @Test
    public void noStoredSensorsShowsTheHint() {
        // Nothing is stored in this test, so the parking tab has no sensor to show.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class)
                        .putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_parking)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The hint is shown because no sensor is stored.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.text_view_no_sensors).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * Only the DAO is filled here; no Bluetooth device is involved.
     */
    private static void store(String address, String name) {
        CalrorexSensor sensor = new CalrorexSensor();
        sensor.setDeviceId(address);
        sensor.setDeviceName(name);
        CalrorexSensorDAO.getInstance().addNewSensor(sensor);
    }

    /**
     * Connects a sensor with a sensor service holding the distance (notify) and parking (write)
     * characteristics; returns the parking one.
     */
    private static BluetoothGattCharacteristic connect(Application app, String address) {
        // The service UUID must match what the controller looks for when it discovers services.
        BluetoothGattService service = new BluetoothGattService(GattServices.DEVICE_SERVICE_SENSOR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The distance characteristic is readable and notifies. Its descriptor has write
        // permission so the app can switch notifications on and off.
        BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(GattServices.DEVICE_CHARACTER_DISTANCE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        distance.addDescriptor(new BluetoothGattDescriptor(GattServices.DEVICE_DESCRIPTOR_PARKING, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The parking characteristic only takes writes, and its value is what the assertions read
        // back as the last command.
        BluetoothGattCharacteristic parking = new BluetoothGattCharacteristic(GattServices.DEVICE_CHARACTER_IS_PARKING,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(distance);
        service.addCharacteristic(parking);

        // getRemoteDevice for the same address leads to the same shadow state, which the tests
        // read again later.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        SensorBluetoothController.getInstance().connectNewSensor(app, device);
        // Index 0 assumes this is the first connection opened for this address in the test.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection change, so the discovery that follows it can
        // find the service.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports a successful connection to the app's callback, as a real device would.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return parking;
    }

    private static String text(MainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
