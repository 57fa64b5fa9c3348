/*
 * Runs in the background and ties the device controllers together. onCreate registers the service
 * as a listener with four singleton controllers and adds a receiver for Bluetooth adapter state;
 * onStartCommand starts BLE scanning when Bluetooth is usable. Scan results that match stored
 * sensors or tap buttons lead to connect calls, and disconnects or failed connections start a new
 * scan so devices can be found again. A tap-button state change can open MainActivity, and a Wi-Fi
 * connection to a stored camera's SSID posts a notification; onDestroy removes the registrations
 * and disconnects everything.
 */
package com.calrorex.sensor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calrorex.sensor.MainActivity;
import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.wifi.WifiController;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.SensorInfo;
import com.calrorex.sensor.utils.BluetoothUtils;
import com.calrorex.sensor.utils.PermissionUtils;
import com.calrorex.sensor.view.MainTabActivity;

public class CalrorexSensorService extends Service implements TapButtonBluetoothController.OnDeviceUpdatedListener, SensorBluetoothController.OnDeviceUpdatedListener, BLEScannerController.BLEScannerListener, WifiController.OnWiFiUpdateListener {

    /**
     * 1,200,000 ms is 20 minutes, the delay before the scan scheduled by startPendingScan.
     */
    private static final int DELAY_PENDING_BLE_SCAN_MS = 1200000;
    private BroadcastReceiver mReceiver;
    /**
     * Time of the last MainActivity launch from a tap-button state change; 0 means none yet, so
     * the first change always passes the 2000 ms check.
     */
    private long lastTimeStamp = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the same four registrations onCreate made before the receiver and the
        // connections are torn down.
        SensorBluetoothController.getInstance().unregisterUpdateListener(this);
        TapButtonBluetoothController.getInstance().unregisterDeviceUpdateListener(this);
        BLEScannerController.getInstance().unregisterListener(this);
        WifiController.getInstance().unregisterWifiUpdateListener(this);

        unregisterReceiver(mReceiver);
        // Cleared after unregistering so the receiver object is not kept.
        mReceiver = null;

        SensorBluetoothController.getInstance().disconnectAll();
        TapButtonBluetoothController.getInstance().disconnectAll();
        BLEScannerController.getInstance().stopScan(this);
    }

    /**
     * Only called on API 26 and later, where NotificationChannel exists; the returned id is the
     * one notifications must be built against.
     */
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "Calrorex_Notification_Channel_ID";
        String channelName = "Calrorex_Notification_Channel_Name";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SensorBluetoothController.getInstance().registerUpdateListener(this);
        TapButtonBluetoothController.getInstance().registerDeviceUpdateListener(this);
        BLEScannerController.getInstance().registerListener(this);
        WifiController.getInstance().registerWifiUpdateListener(this);

        // Adapter turning off tears down all sensor and tap-button connections and stops scanning;
        // adapter back on starts scanning again.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if (adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        SensorBluetoothController.getInstance().disconnectAll();
                        TapButtonBluetoothController.getInstance().disconnectAll();
                        BLEScannerController.getInstance().stopScan(context);
                    } else if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                        BLEScannerController.getInstance().startScan(context);
                    } else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {

                    }
                }

            }
        };

        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Every stored sensor is disconnected by device id when the service is created, before
        // onStartCommand starts scanning.
        for (CalrorexSensor s : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            SensorBluetoothController.getInstance().disconnectSensor(s.getDeviceId());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DEVICES_SERVICE", "Devices Service started.");

        // Scanning starts here only when Bluetooth is on and its permissions are granted;
        // otherwise scanning waits until the receiver sees the adapter turn on.
        if (BluetoothUtils.isBluetoothEnabled(this) && PermissionUtils.hasBluetoothPermissions(this)) {
            BLEScannerController.getInstance().startScan(this);
            // Besides the immediate scan, another scan is scheduled to begin after the 20-minute
            // delay.
            BLEScannerController.getInstance().startPendingScan(this, DELAY_PENDING_BLE_SCAN_MS);

            // Tap buttons are disconnected only in this branch, while sensors are disconnected in
            // onCreate.
            for (CalrorexTapButton tb : CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons()) {
                TapButtonBluetoothController.getInstance().disconnectTapButton(tb.getDeviceId());
            }
        }

        // START_STICKY makes the system recreate the service after it is killed; the intent is not
        // read, so a null intent on restart changes nothing here.
        return Service.START_STICKY;
    }

    @Override
    public void onTapButtonConnected(String deviceID) {
        allDevicesConnected();
    }

    @Override
    public void onTapButtonDisconnected(String deviceID) {
        // A new scan lets onDeviceFound see the device again and connect it.
        BLEScannerController.getInstance().startScan(this);
    }

    @Override
    public void onTapButtonConnectionFailed(String deviceID) {
        BLEScannerController.getInstance().startScan(this);
        // The tap button is disconnected only if it is still stored for this id, and only after
        // the scan has been started.
        if (CalrorexTapButtonDAO.getInstance().getTapButtonForDeviceID(deviceID) != null) {
            TapButtonBluetoothController.getInstance().disconnectTapButton(deviceID);
        }
    }

    @Override
    public void onTapButtonStateChanged(String deviceID, String state) {
        // Launches at most once per 2000 ms and only while MainTabActivity is not visible.
        // Example: changes at 0, 1500 and 2500 ms launch at 0 and 2500; 1500 is dropped.
        if ((System.currentTimeMillis() - lastTimeStamp > 2000) && !MainTabActivity.isVisible) {
            lastTimeStamp = System.currentTimeMillis();
            Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is needed because startActivity is called from a service, not from an
            // activity.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("PARKING", true);
            startActivity(dialogIntent);
        }
    }

    @Override
    public void onTapButtonInfoRecieved(String deviceID, DeviceInfo deviceInfo) {
        // Every stored tap button with this id gets the info; with no match the info is dropped.
        for (CalrorexTapButton tapButton : CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons()) {
            if (tapButton.getDeviceId().equals(deviceID)) {
                tapButton.setDeviceInfo(deviceInfo);
            }
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceId = device.getAddress();

        for (CalrorexSensor sensor : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            // A stored entry matches by MAC address or by advertised name, and connectNewSensor is
            // called once for each matching entry.
            if (sensor.getDeviceId().equals(deviceId) || sensor.getDeviceName().equals(device.getName())) {
                SensorBluetoothController.getInstance().connectNewSensor(this, device);
            }
        }

        for (CalrorexTapButton tapButton : CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons()) {
            if (tapButton.getDeviceId().equals(deviceId) || tapButton.getDeviceName().equals(device.getName())) {
                TapButtonBluetoothController.getInstance().connectNewTapButton(this, device);
            }
        }

        for (CalrorexCamera camera : CalrorexCameraDAO.getInstance().getCalrorexCameras()) {
            if (camera.getDeviceId().equals(deviceId)) {
            }
        }
    }

    @Override
    public void onCalrorexConnected(String deviceID) {
        allDevicesConnected();
    }

    @Override
    public void onCalrorexDisconnected(String deviceID) {
        BLEScannerController.getInstance().startScan(this);
    }

    @Override
    public void onCalrorexConnectionFailed(String deviceID) {
        // Disconnecting is skipped when the id no longer belongs to a stored sensor; the scan is
        // started either way.
        if (CalrorexSensorDAO.getInstance().getSensorForDeviceID(deviceID) != null) {
            SensorBluetoothController.getInstance().disconnectSensor(deviceID);
        }
        BLEScannerController.getInstance().startScan(this);
    }

    @Override
    public void onCalrorexSensorInfoReceived(String deviceID, SensorInfo sensorInfo) {

    }

    @Override
    public void onCalrorexInfoRecieved(String deviceID, DeviceInfo deviceInfo) {
        // Same id matching as for tap buttons: each matching stored sensor gets the info, and
        // unknown ids are ignored.
        for (CalrorexSensor sensor : CalrorexSensorDAO.getInstance().getCalrorexSensors()) {
            if (sensor.getDeviceId().equals(deviceID)) {
                sensor.setDeviceInfo(deviceInfo);
            }
        }
    }

    /**
     * True when each stored list is at least as long as the matching controller's list of
     * available device ids.
     */
    private boolean allDevicesConnected() {
        return (CalrorexSensorDAO.getInstance().getCalrorexSensors().size() >= SensorBluetoothController.getInstance().getAvailableDeviceIDs().size())
                && (CalrorexTapButtonDAO.getInstance().getCalrorexTapButtons().size() >= TapButtonBluetoothController.getInstance().getAvailableDeviceIDs().size());
    }

    @Override
    public void onWifiDisconnected(String ssid) {
    }

    @Override
    public void onWifiConnected(String ssid) {
        // No notification is shown while MainTabActivity is running.
        if (MainTabActivity.isRunning) {
            return;
        }

        for (CalrorexCamera camera : CalrorexCameraDAO.getInstance().getCalrorexCameras()) {
            // getSsid strips quotes and WifiController reports unquoted SSIDs, so "\"CAM_01\""
            // stored on a camera matches CAM_01.
            if (camera.getSsid().equals(ssid)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Below API 26 channels do not exist, so the empty id is passed unused to the
                // builder.
                String channelId = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channelId = createNotificationChannel(notificationManager);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                Intent resultIntent = new Intent(this, MainTabActivity.class);
                resultIntent.putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_camera);
                // NEW_TASK with CLEAR_TASK opens MainTabActivity in a fresh task with the camera
                // tab selected.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                Notification notification = builder.setSmallIcon(R.drawable.ic_directions_car_black_24dp)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentTitle(getResources().getString(R.string.title_camera_wifi_found))
                        .setContentText(getResources().getText(R.string.tap_notification_to_open))
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(resultPendingIntent)
                        .build();

                // Auto-cancel removes the notification once it is tapped.
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                // With the fixed id 12314, each notify replaces the previous one, so several
                // matching cameras leave one notification, the one posted last.
                notificationManager.notify(12314, notification);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

}
