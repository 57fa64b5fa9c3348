package com.calrorex.sensor.controller.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.SensorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The sensor GATT read chain and its failures, the connect timeout and disconnects; the test plays
 * the sensor through the callback the controller gave connectGatt, and listens as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorBluetoothTest implements SensorBluetoothController.OnDeviceUpdatedListener {

    /**
     * A + n only forms a valid address for n from 0 to 9; for example, 1 gives
     * "AA:BB:CC:00:00:01". For n of 10 or more getRemoteDevice rejects the malformed address.
     */
    private static final String A = "AA:BB:CC:00:00:0";

    private final List<String> events = new ArrayList<>();
    private final Map<String, DeviceInfo> infos = new HashMap<>();
    private SensorInfo reading;
    private SensorBluetoothController controller;

    @Before
    public void setUp() throws Exception {
        // Clearing the static "instance" field makes getInstance build a fresh controller. Without
        // it, devices, timeouts and listeners from earlier tests would leak in.
        Field instance = SensorBluetoothController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = SensorBluetoothController.getInstance();
        controller.registerUpdateListener(this);
    }

    /** A service with readable characteristics: uuid, value, uuid, value... */
    public static BluetoothGattService service(UUID uuid, Object... characteristicsAndValues) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristicsAndValues.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristicsAndValues[i],
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // The value set here is what the shadow GATT answers when the app reads this
            // characteristic.
            characteristic.setValue((byte[]) characteristicsAndValues[i + 1]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattService information() {
        return service(GattServices.DEVICE_SERVICE_INFORMATION, GattServices.DEVICE_CHARACTER_VERSION, "2.0".getBytes(),
                GattServices.DEVICE_CHARACTER_MANUFACTURER, "Calrorex".getBytes());
    }

    /**
     * With no bytes the battery value is empty, which the controller treats as unreadable.
     */
    public static BluetoothGattService battery(byte... level) {
        return service(GattServices.DEVICE_SERVICE_BATTERY, GattServices.DEVICE_CHARACTER_BATTERY, level);
    }

    private static BluetoothGattService distance(byte... value) {
        return service(GattServices.DEVICE_SERVICE_SENSOR, GattServices.DEVICE_CHARACTER_DISTANCE, value);
    }

    /** Connects to the device at A + n, which offers these services and answers reads with their values. */
    private BluetoothGatt connect(int n, BluetoothGattService... offered) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A + n);
        controller.connectNewSensor(RuntimeEnvironment.getApplication(), device);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Services are added before any state change, so discovery after "connected" sees them.
        for (BluetoothGattService service : offered) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        return gatt;
    }

    /**
     * Calls the controller's own callback directly. This allows playing states the device helpers
     * do not, such as CONNECTING.
     */
    private static BluetoothGatt change(BluetoothGatt gatt, int state) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
        return gatt;
    }

    /** Connected, it reads version, manufacturer, battery and distance in turn. */
    @Test
    public void readChain() {
        // (byte) 200 is -56, yet 200 is expected back, so distances are read unsigned.
        change(connect(1, information(), battery((byte) 64), distance((byte) 200, (byte) 35)), BluetoothProfile.STATE_CONNECTED);
        // A sensor reading reaches the listener without adding an event.
        assertEquals(List.of("connected " + A + 1, "info " + A + 1), events);
        assertTrue(controller.getAvailableDeviceIDs().contains(A + 1));
        DeviceInfo info = infos.get(A + 1);
        assertEquals("2.0", info.getVersion());
        assertEquals("Calrorex", info.getManufacturer());
        assertEquals(64, info.getBattery());
        assertEquals(A + 1, info.getAddress());
        assertEquals(200, reading.getDistanceLeft());
        assertEquals(35, reading.getDistanceRight());

        // A battery value that cannot be read leaves the battery at 0 and the chain goes on.
        change(connect(2, information(), battery(), distance((byte) 12)), BluetoothProfile.STATE_CONNECTED);
        assertEquals(0, infos.get(A + 2).getBattery());
        assertEquals(12, reading.getDistanceLeft());
    }

    /**
     * A missing characteristic or service ends the chain as a failed connection and closes the
     * GATT, as does a state neither connected nor disconnected; without the info service nothing
     * is read.
     */
    @Test
    public void readChainFailures() {
        BluetoothGatt noManufacturer = change(connect(1, service(GattServices.DEVICE_SERVICE_INFORMATION,
                GattServices.DEVICE_CHARACTER_VERSION, "2.0".getBytes())), BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt noBattery = change(connect(2, information()), BluetoothProfile.STATE_CONNECTED);
        // Without the info service the device is reported connected but never fails, stays open
        // and stays available.
        BluetoothGatt noInformation = change(connect(3, battery((byte) 50)), BluetoothProfile.STATE_CONNECTED);
        // A CONNECTING state reports "failed" without a prior "connected".
        change(connect(4), BluetoothProfile.STATE_CONNECTING);

        assertEquals(List.of("connected " + A + 1, "failed " + A + 1, "connected " + A + 2, "failed " + A + 2,
                "connected " + A + 3, "failed " + A + 4), events);
        assertTrue(shadowOf(noManufacturer).isClosed());
        assertTrue(shadowOf(noBattery).isClosed());
        assertFalse(shadowOf(noInformation).isClosed());
        // Info is reported only once the chain gets past the battery read, so none of these
        // devices report it.
        assertTrue(infos.isEmpty());
        // Only device 3 is kept. Failed devices are dropped, and device 4 never counted as
        // available.
        assertEquals(Set.of(A + 3), controller.getAvailableDeviceIDs());
    }

    /**
     * A device that does not answer is dropped as failed after 15 s, one that connected in time is
     * kept; a pending connect can be cancelled; a disconnect closes and drops the device.
     */
    @Test
    public void connectTimeoutAndDisconnect() {
        BluetoothGatt silent = connect(1);
        BluetoothGatt answering = change(connect(2), BluetoothProfile.STATE_CONNECTED);
        connect(3);
        // A second connect while one is pending makes no second GATT.
        connect(1);
        assertEquals(1, shadowOf(silent.getDevice()).getBluetoothGatts().size());
        // True for a device the controller knows, even one still pending. False for an address it
        // never saw.
        assertTrue(controller.disconnectSensor(A + 3));
        assertFalse(controller.disconnectSensor(A + 9));

        // 14 900 ms is short of the 15 s timeout. The cancelled device 3 has already been reported
        // as disconnected, not failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(List.of("connected " + A + 2, "disconnected " + A + 3), events);
        // At 15 000 ms only the silent device 1 fails. Device 2 connected in time and device 3 was
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("connected " + A + 2, "disconnected " + A + 3, "failed " + A + 1), events);
        assertTrue(controller.getAvailableDeviceIDs().contains(A + 2));
        // Dropped, so a new connect makes a new GATT.
        connect(1);
        assertEquals(2, shadowOf(silent.getDevice()).getBluetoothGatts().size());

        change(answering, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(answering).isClosed());
        // Index 3 is the entry after "failed" for device 1.
        assertEquals("disconnected " + A + 2, events.get(3));
        assertFalse(controller.getAvailableDeviceIDs().contains(A + 2));

        // After disconnectAll a sensor still connecting may be connected again at once.
        controller.disconnectAll();
        // idle() runs work posted by disconnectAll without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        connect(1);
        assertEquals(3, shadowOf(silent.getDevice()).getBluetoothGatts().size());
    }

    @Override
    public void onCalrorexConnected(String device) {
        events.add("connected " + device);
    }

    @Override
    public void onCalrorexConnectionFailed(String device) {
        events.add("failed " + device);
    }

    @Override
    public void onCalrorexDisconnected(String device) {
        events.add("disconnected " + device);
    }

    @Override
    public void onCalrorexInfoRecieved(String device, DeviceInfo deviceInfo) {
        // Keeps the latest info for each device, since readChain looks it up by address.
        events.add("info " + device);
        infos.put(device, deviceInfo);
    }

    @Override
    public void onCalrorexSensorInfoReceived(String device, SensorInfo info) {
        // Only the latest reading is kept, whichever device sent it.
        reading = info;
    }
}
