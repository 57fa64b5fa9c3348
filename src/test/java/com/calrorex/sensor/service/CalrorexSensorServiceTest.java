/*
 * Runs the background service from boot to Bluetooth shutdown in one Robolectric scenario. A tap
 * button, a sensor and a camera are stored through their DAOs, BOOT_COMPLETED is sent, and the
 * service is built from the intent the boot receiver queued. LE scan results, tap-button
 * characteristic changes, a Wi-Fi broadcast and a Bluetooth state change are then fed in. Each
 * effect is read back through shadows: GATT connections per device, started activities, the posted
 * notification and the registered scan callbacks. Singletons and MainTabActivity's static flags
 * outlive a test, so setup clears the sensor controller and resets both flags first.
 */
package com.calrorex.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calrorex.sensor.MainActivity;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothTest;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.tapbutton.AddTapButtonTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 15: the background service started at boot. */
@RunWith(RobolectricTestRunner.class)
public class CalrorexSensorServiceTest {

    /**
     * Stored as the camera's SSID and later joined, so the notification depends on the two
     * agreeing.
     */
    private static final String CAMERA_SSID = "TYPE_S_1080P_BUC_SERVICE";

    @Test
    public void reconnectsStoredDevicesOpensParkingOnTapAndWatchesCameraWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AddTapButtonTest.readyBluetooth();
        SensorBluetoothController.getInstance().clearDevices();
        MainTabActivity.isRunning = false; // static flags an earlier test's tab screen may have left set
        MainTabActivity.isVisible = false;
        // Two devices match stored records by address; the stranger matches none, so it should get
        // no GATT connection.
        BluetoothDevice button = AddTapButtonTest.device("00:11:22:33:55:01", "Tap Button");
        BluetoothDevice sensor = AddTapButtonTest.device("00:11:22:33:55:02", "CALROREX 1");
        BluetoothDevice stranger = AddTapButtonTest.device("00:11:22:33:55:03", "Headphones");
        CalrorexTapButton storedButton = new CalrorexTapButton();
        storedButton.setDeviceId(button.getAddress());
        storedButton.setDeviceName("Tap Button");
        CalrorexTapButtonDAO.getInstance().addNewTapButton(storedButton);
        CalrorexSensor storedSensor = new CalrorexSensor();
        storedSensor.setDeviceId(sensor.getAddress());
        storedSensor.setDeviceName("CALROREX 1");
        CalrorexSensorDAO.getInstance().addNewSensor(storedSensor);
        CalrorexCamera camera = new CalrorexCamera();
        camera.setDeviceId("00:11:22:33:55:04");
        camera.setSsid(CAMERA_SSID);
        CalrorexCameraDAO.getInstance().addCamera(camera);

        // Boot starts the service, which scans and connects the stored devices it finds.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver only queues the start; getNextStartedService returns that queued
        // intent, which must name CalrorexSensorService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CalrorexSensorService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a queued service. It is built from the same intent and taken
        // through onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<CalrorexSensorService> service = Robolectric.buildService(CalrorexSensorService.class, started).create().startCommand(0, 1);
        // getSingleLeScanCallback expects exactly one registered LE scan callback, so the service
        // must have started exactly one scan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        for (BluetoothDevice found : new BluetoothDevice[]{button, sensor, stranger}) {
            // The scan record is empty, so anything that tells the devices apart comes from the
            // device itself.
            scan.onLeScan(found, -60, new byte[0]);
        }
        // One GATT each; a second connect attempt for the same device would make this 2.
        assertEquals(1, shadowOf(button).getBluetoothGatts().size());
        assertEquals(1, shadowOf(sensor).getBluetoothGatts().size());
        assertEquals(0, shadowOf(stranger).getBluetoothGatts().size());
        // The 64 given here comes back as the stored button's battery below, so the service
        // updates the same CalrorexTapButton instance the DAO holds.
        BluetoothGattCharacteristic tap = TapButtonBluetoothTest.playTapButton(button, 64);
        assertEquals(64, storedButton.getDeviceInfo().getBattery());

        // A press opens the parking screen, at most once in 2 s and not over the tab screen.
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        // The first press starts MainActivity with PARKING set to true.
        press(gatt, tap);
        Intent parking = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), parking.getComponent().getClassName());
        assertTrue(parking.getBooleanExtra("PARKING", false));
        // Within 2 s of the last opening, a press starts nothing.
        press(gatt, tap);
        assertNull(shadowOf(app).getNextStartedActivity());
        // 2100 ms is just past the 2 s window. The service uses wall-clock time, so idling the
        // looper would not move it.
        Thread.sleep(2100); // the service times presses by the wall clock
        MainTabActivity.isVisible = true;
        // With the tab screen visible, a press outside the window still opens nothing; the next
        // press, with the flag cleared, does.
        press(gatt, tap);
        MainTabActivity.isVisible = false;
        assertNull(shadowOf(app).getNextStartedActivity());
        press(gatt, tap);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Joining the camera's Wi-Fi posts a notification.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Quoted, as the platform reports SSIDs.
        shadowOf(wifi).setSSID("\"" + CAMERA_SSID + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Unlike WifiControllerTest.broadcast, this sets no active network; only the connection
        // info and the intent's NetworkInfo say connected.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12314);
        assertEquals("Camera found", notification.extras.getString(Notification.EXTRA_TITLE));

        // Bluetooth turning off drops the devices and the scan.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(TapButtonBluetoothController.getInstance().getAvailableDeviceIDs().isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Runs onDestroy to end the service's lifecycle.
        service.destroy();
    }

    private static void press(BluetoothGatt gatt, BluetoothGattCharacteristic tap) {
        // Each press writes this command value and calls the GATT callback directly, as a
        // notification from the device would.
        tap.setValue("AT+ONEPRESS\r\n");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tap);
    }
}
