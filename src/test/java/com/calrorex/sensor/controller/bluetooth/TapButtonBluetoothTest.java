/*
 * Robolectric tests of TapButtonBluetoothController's read chain, its connect timeout and
 * disconnects, and of BLEScannerController's start conditions and listener fan-out. The test class
 * is itself the controller's listener: each callback appends a line to events, and the tests
 * compare that list. Before each test the controller is cleared and the listener registered, and
 * afterwards the listener is removed. playTapButton acts as a tap button on the newest shadow
 * GATT: it offers the information, battery and button services with their values and then reports
 * a connection, optionally leaving chosen parts out.
 */
package com.calrorex.sensor.controller.bluetooth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.model.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The tap-button GATT read chain and its failures, the controller's timeout and disconnects, the scanner. */
@RunWith(RobolectricTestRunner.class)
public class TapButtonBluetoothTest implements TapButtonBluetoothController.OnDeviceUpdatedListener {

    /**
     * Two fixed addresses. Each test makes fresh device objects for them, so every shadow's GATT
     * list starts empty.
     */
    private static final String A = "00:11:22:33:66:01", B = "00:11:22:33:66:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TapButtonBluetoothController controller = TapButtonBluetoothController.getInstance();
    private final List<String> events = new ArrayList<>();

    public void onTapButtonConnected(String id) { events.add("connected " + id); }
    public void onTapButtonDisconnected(String id) { events.add("disconnected " + id); }
    public void onTapButtonConnectionFailed(String id) { events.add("failed " + id); }
    /**
     * The info is flattened to version, manufacturer, battery and address, so one string checks
     * all four. For example, playTapButton(button, 87) on A gives A + " 1.2 Calrorex 87 " + A.
     */
    public void onTapButtonInfoRecieved(String id, DeviceInfo i) { events.add(id + " " + i.getVersion() + " " + i.getManufacturer() + " " + i.getBattery() + " " + i.getAddress()); }
    /**
     * A state change such as a press is logged as the address followed by the state string.
     */
    public void onTapButtonStateChanged(String id, String state) { events.add(id + " " + state); }

    @Before
    public void listen() {
        // Clears the controller first, so devices left by an earlier test do not appear in
        // getAvailableDeviceIDs.
        controller.clearDevices();
        controller.registerDeviceUpdateListener(this);
    }

    @After
    public void stopListening() {
        controller.unregisterDeviceUpdateListener(this);
    }

    @Test
    public void readChainReportsInfoAndPressesAndFailsOnMissingParts() {
        BluetoothDevice button = ShadowBluetoothDevice.newInstance(A);
        controller.connectNewTapButton(app, button);
        // A second connect while the first is pending opens no new GATT, as the size check shows.
        controller.connectNewTapButton(app, button);
        assertEquals(1, shadowOf(button).getBluetoothGatts().size());
        BluetoothGattCharacteristic tap = playTapButton(button, 87);
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        assertEquals(asList("connected " + A, A + " 1.2 Calrorex 87 " + A), events);
        // The last bytes the app wrote are the standard enable-notification value, so presses on
        // the tap characteristic can be notified.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // A press arrives as AT+ONEPRESS followed by CR LF. The logged state shows it without the
        // line ending.
        tap.setValue("AT+ONEPRESS\r\n");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tap);
        shadowOf(gatt).notifyDisconnection(A);
        // subList(2, 4) skips the connect and info lines already checked above.
        assertEquals(asList(A + " AT+ONEPRESS", "disconnected " + A), events.subList(2, 4));
        assertTrue(controller.getAvailableDeviceIDs().isEmpty());

        // A missing characteristic or service, or an odd state, fails the connection and closes the gatt.
        for (UUID missing : new UUID[]{GattServices.DEVICE_CHARACTER_MANUFACTURER, GattServices.DEVICE_SERVICE_BATTERY, null}) {
            events.clear();
            // A fresh device object on each pass, so its shadow holds only this pass's GATT and
            // get(0) is that GATT.
            BluetoothDevice broken = ShadowBluetoothDevice.newInstance(B);
            controller.connectNewTapButton(app, broken);
            if (missing != null) {
                playTapButton(broken, 50, missing);
                // The missing-part cases connect first, so "connected" is removed before the
                // check. The odd-state case never connects.
                assertEquals("connected " + B, events.remove(0));
            } else {
                shadowOf(broken).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTING);
            }
            assertEquals(asList("failed " + B), events);
            assertTrue(shadowOf(shadowOf(broken).getBluetoothGatts().get(0)).isClosed());
            assertTrue(controller.getAvailableDeviceIDs().isEmpty());
        }
    }

    @Test
    public void connectTimesOutAndDisconnectDropsDevice() {
        BluetoothDevice silent = ShadowBluetoothDevice.newInstance(A);
        BluetoothDevice button = ShadowBluetoothDevice.newInstance(B);
        controller.connectNewTapButton(app, silent);
        controller.connectNewTapButton(app, button);
        // Only B answers; A stays silent.
        shadowOf(shadowOf(button).getBluetoothGatts().get(0)).notifyConnection(B);
        // At 14 900 ms nothing has failed. After 200 ms more, 15 100 ms in total, A has failed but
        // B, already connected, has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(asList("connected " + B), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Only the silent device fails, and it may be tried again.
        assertEquals(asList("connected " + B, "failed " + A), events);
        // Once failed, A has been dropped, so a new connect opens a second GATT.
        controller.connectNewTapButton(app, silent);
        assertEquals(2, shadowOf(silent).getBluetoothGatts().size());
        // Cancelled and tried again, it is not failed by the first try's timeout.
        controller.disconnectTapButton(A);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.connectNewTapButton(app, silent);
        // 15 050 ms have now passed since the cancelled second try, past its 15 s timeout, yet no
        // "failed" appears. The third try is only 14 950 ms old and still pending, so the next
        // connect opens no fourth GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14950));
        controller.connectNewTapButton(app, silent);
        assertEquals(3, shadowOf(silent).getBluetoothGatts().size());
        assertEquals(asList("connected " + B, "failed " + A, "disconnected " + A), events);
        assertEquals(B, controller.getAvailableDeviceIDs().iterator().next());

        events.clear();
        // Disconnecting a connected button reports it, drops it and disconnects its GATT. An
        // unknown address returns false.
        assertTrue(controller.disconnectTapButton(B));
        assertTrue(events.contains("disconnected " + B));
        assertFalse(shadowOf(shadowOf(button).getBluetoothGatts().get(0)).isConnected());
        assertTrue(controller.getAvailableDeviceIDs().isEmpty());
        assertFalse(controller.disconnectTapButton("00:11:22:33:66:09"));
    }

    @Test
    public void scannerHonoursBlockAndTellsEveryListener() {
        BLEScannerController scanner = BLEScannerController.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Stops any scan left running, so the callback list is checked from empty.
        scanner.stopScan(app);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        BLEScannerController.BLEScannerListener one = (device, rssi, record) -> first.add(device.getAddress());
        BLEScannerController.BLEScannerListener two = (device, rssi, record) -> second.add(device.getAddress());

        // No scan while Bluetooth is off, without permission, or while blocked.
        scanner.BlockBLEScanning = false;
        // The first start runs with Bluetooth off, the second without Bluetooth permissions, and
        // the third with both but with scanning blocked. None registers a scan callback.
        scanner.startScan(app);
        shadowOf(adapter).setEnabled(true);
        scanner.startScan(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        scanner.BlockBLEScanning = true;
        scanner.startScan(app);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        scanner.BlockBLEScanning = false;
        scanner.startScan(app);
        scanner.registerListener(one);
        // one is registered twice, yet first holds A only once, so a duplicate registration does
        // not double its calls.
        scanner.registerListener(one);
        scanner.registerListener(two);
        // getSingleLeScanCallback expects exactly one registered callback. The test calls it
        // directly to deliver scan results.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(ShadowBluetoothDevice.newInstance(A), -50, new byte[0]);
        // two is removed between the two results, so second gets only A.
        scanner.unregisterListener(two);
        scan.onLeScan(ShadowBluetoothDevice.newInstance(B), -50, new byte[0]);
        assertEquals(asList(A, B), first);
        assertEquals(asList(A), second);
        // Scanned devices are also kept in getDevices, with their addresses among the keys.
        assertTrue(scanner.getDevices().keySet().containsAll(first));
        scanner.unregisterListener(one);
        scanner.stopScan(app);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * Plays a tap button on the last gatt the app opened for device: offers its services (less
     * any left out) and connects; the shadow gatt answers the app's reads with the values set
     * here. Returns the tap characteristic, which notifies presses.
     */
    public static BluetoothGattCharacteristic playTapButton(BluetoothDevice device, int battery, UUID... leftOut) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is used, so after a reconnect the button answers the latest link.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        // Both helpers check the same list, so a left-out UUID can name either a service or a
        // characteristic.
        List<UUID> skip = asList(leftOut);
        BluetoothGattService info = service(gatt, skip, GattServices.DEVICE_SERVICE_INFORMATION);
        characteristic(info, skip, GattServices.DEVICE_CHARACTER_VERSION, "1.2".getBytes());
        characteristic(info, skip, GattServices.DEVICE_CHARACTER_MANUFACTURER, "Calrorex".getBytes());
        BluetoothGattService level = service(gatt, skip, GattServices.DEVICE_SERVICE_BATTERY);
        // The level is cast to one byte; for example 87 is stored as 0x57, and values above 127
        // become negative bytes.
        characteristic(level, skip, GattServices.DEVICE_CHARACTER_BATTERY, new byte[]{(byte) battery});
        BluetoothGattService button = service(gatt, skip, GattServices.DEVICE_BUTTON_SERVICE);
        // Starts with an empty value; a test sets the press text on it later.
        BluetoothGattCharacteristic tap = characteristic(button, skip, GattServices.DEVICE_CHARACTER_TAP, new byte[0]);
        // The writable descriptor gives the app something to write the enable-notification value
        // to.
        tap.addDescriptor(new BluetoothGattDescriptor(GattServices.DEVICE_BUTTON_DESCRIPTOR_TAP, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The connection is reported last, after every part is in place, so the controller finds
        // the full set of services when it reacts.
        gatt.notifyConnection(device.getAddress());
        return tap;
    }

    /**
     * The service is always returned, even when skipped, so characteristics can still be built on
     * it. A skipped service is simply not discoverable.
     */
    private static BluetoothGattService service(ShadowBluetoothGatt gatt, List<UUID> skip, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (!skip.contains(uuid)) {
            gatt.addDiscoverableService(service);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, List<UUID> skip, UUID uuid, byte[] value) {
        // Readable, with permissions 0. A skipped characteristic is still returned but is not
        // attached to its service.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        c.setValue(value);
        if (!skip.contains(uuid)) {
            service.addCharacteristic(c);
        }
        return c;
    }
}
