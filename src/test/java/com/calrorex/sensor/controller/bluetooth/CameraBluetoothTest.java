/*
 * Robolectric tests of CameraBluetoothController's guard against duplicate connects, its 30-second
 * connect timeout, and the events it sends when a camera links, reports info and drops. The two
 * tests use different camera addresses on the controller taken from getInstance. The helpers
 * readyPhone, device and playCamera are public and static so they can be shared. playCamera makes
 * the newest GATT offer one service and then report a connection, and idle advances the main
 * looper's clock.
 */
package com.calrorex.sensor.controller.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.WiFiScannerController;
import com.calrorex.sensor.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** CameraBluetoothController's connect timeout and disconnects, and CameraGattCallback. */
@RunWith(RobolectricTestRunner.class)
public class CameraBluetoothTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from getInstance. Each test uses a different camera address, so a pending link from
     * one test is never the camera of the other.
     */
    private final CameraBluetoothController controller = CameraBluetoothController.getInstance();

    @Test
    public void opensOneConnectionPerCameraUntilTheTimeout() {
        BluetoothDevice camera = device("00:11:22:33:77:01", "LPS-1080");
        controller.connectNewCameraBT(app, camera);
        // A second call while the first connection is pending opens no new GATT.
        controller.connectNewCameraBT(app, camera);
        // At 29 999 ms the guard still holds. idle(0) below then runs only tasks already due, and
        // the count stays 1.
        idle(29_999);
        controller.connectNewCameraBT(app, camera);
        idle(0);
        assertEquals(1, shadowOf(camera).getBluetoothGatts().size());
        // After 30 s without an answer the camera may be tried again.
        idle(1);
        // At exactly 30 000 ms the timeout has run, so this call opens the second GATT.
        controller.connectNewCameraBT(app, camera);
        idle(0);
        assertEquals(2, shadowOf(camera).getBluetoothGatts().size());
    }

    @Test
    public void reportsTheLinkItsInfoAndItsLoss() {
        List<String> events = new ArrayList<>();
        // Each callback is recorded as text, so the final assertion checks both which events came
        // and in what order.
        CameraBluetoothController.OnDeviceUpdatedListener listener = new CameraBluetoothController.OnDeviceUpdatedListener() {
            public void onCameraBTConnected(String id) { events.add("connected " + id); }
            public void onCameraBTConnectionFailed(String id) { events.add("failed " + id); }
            public void onCameraBTDisconnected(String id) { events.add("disconnected " + id); }
            public void onCameraBTInfoReceived(String id, DeviceInfo info) { events.add("info " + id); }
        };
        controller.registerDeviceUpdateListener(listener);
        BluetoothDevice camera = device("00:11:22:33:77:02", "LPS-1080");
        String id = camera.getAddress();
        controller.connectNewCameraBT(app, camera);
        idle(0);
        // The camera answers here, which produces the first "connected" and "info" events.
        BluetoothGatt first = playCamera(camera);
        assertEquals(List.of(id), controller.getAvailableDeviceIDs());
        // A connected camera is not connected again.
        controller.connectNewCameraBT(app, camera);
        idle(0);
        assertEquals(1, shadowOf(camera).getBluetoothGatts().size());

        // The link drops: closed, reported and forgotten, so the camera can be connected again.
        shadowOf(first).notifyDisconnection(id);
        assertTrue(shadowOf(first).isClosed());
        assertTrue(controller.getAvailableDeviceIDs().isEmpty());
        controller.connectNewCameraBT(app, camera);
        idle(0);
        BluetoothGatt second = playCamera(camera);
        controller.disconnectAll();
        idle(0);
        assertTrue(shadowOf(second).isClosed());
        assertTrue(controller.getAvailableDeviceIDs().isEmpty());
        controller.unregisterDeviceUpdateListener(listener);
        // The dropped link is reported as "failed", and disconnectAll adds no event, so
        // onCameraBTDisconnected is never called in this test.
        assertEquals(List.of("connected " + id, "info " + id, "failed " + id, "connected " + id, "info " + id), events);
    }

    /** Bluetooth and location on and allowed; no scan or Wi-Fi scan listener left by earlier tests. */
    public static void readyPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Enables the default adapter and the GPS provider through their shadows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stops any scan and clears the Wi-Fi controller's private listeners list by reflection,
        // so nothing an earlier test left behind reacts to this test.
        BLEScannerController.getInstance().stopScan(app);
        ((List<?>) ReflectionHelpers.getField(WiFiScannerController.getInstance(), "listeners")).clear();
    }

    public static BluetoothDevice device(String address, String name) {
        // The device starts with only an address. The name is set on its shadow so that getName
        // returns it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The camera answers the last GATT connection the app opened to it, offering its service. */
    public static BluetoothGatt playCamera(BluetoothDevice camera) {
        List<BluetoothGatt> gatts = shadowOf(camera).getBluetoothGatts();
        // The newest GATT is used, so after a reconnect the camera answers the new link rather
        // than the closed one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is offered before notifyConnection, so it is already discoverable once the
        // connection is reported.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(camera.getAddress());
        return gatt;
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every task due by then; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
