package com.calrorex.sensor.controller.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.SensorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for handling opperations with Calrorex Devices
 */
public class SensorBluetoothController extends Handler implements SensorGattCallback.SensorGattListener {
    private final static String TAG = "SensorBluetoothCtrl";

    private static SensorBluetoothController instance;

    private Map<String, BluetoothGatt> connectedDevices = new HashMap<>();
    private List<OnDeviceUpdatedListener> updateListeners = new ArrayList<>();
    /**
     * Maps address to the GATT returned by connectGatt, so a pending connect can be cancelled by
     * the timeout, disconnectSensor or disconnectAll.
     */
    private Map<String, BluetoothGatt> pendingDevices = new HashMap<>();

    private static final int CONNECT_TIMEOUT_MS = 15000;

    private SensorBluetoothController() {
        super(Looper.getMainLooper());
    }

    public static SensorBluetoothController getInstance() {
        if (instance == null) {
            instance = new SensorBluetoothController();
        }
        return instance;
    }

    /**
     * Only forgets the entries. GATT objects are neither disconnected nor closed, and no listener
     * is told.
     */
    public void clearDevices(){
        connectedDevices.clear();
        pendingDevices.clear();
    }



    public Set<String> getAvailableDeviceIDs() {
        if (connectedDevices == null || connectedDevices.isEmpty()) {
            return new HashSet<>();
        }

        // Returns the live key view, not a copy, so changes to the map show through, and removing
        // a key from the returned set also removes that device.
        return connectedDevices.keySet();
    }

    /**
     * Connect to a bluetooth device
     *
     * @param device the device to connect to
     */
    public synchronized void connectNewSensor(final Context context,
                                              final BluetoothDevice device) {

        if (connectedDevices.containsKey(device.getAddress()) || pendingDevices.containsKey(
                device.getAddress())) {
            return;
        }

        connectGattDevice(device, context, new SensorGattCallback(this));
    }

    /**
     * Posts a safety timer to the handler. If the device is still pending with this
     * gatt when the timeout runs out, it is dropped from the pending list, disconnected
     * and reported to the listeners as a failed connection.
     *
     * @param deviceId the address of the device we are trying to connect with.
     */
    private synchronized void scheduleConnectTimeout(final String deviceId,
                                                      final BluetoothGatt gatt,
                                                      final Context context) {


        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 15000 ms a device that is still pending is dropped, disconnected and
                // reported as failed; a device that has already connected or failed by then, or
                // connects again with a new gatt, is not touched.
                synchronized (SensorBluetoothController.this) {
                    if (pendingDevices.containsKey(deviceId) && pendingDevices.get(deviceId) == gatt) {
                        pendingDevices.remove(deviceId);

                        if (gatt != null) {
                            gatt.disconnect();
                        }

                        for (OnDeviceUpdatedListener listener : updateListeners) {
                            listener.onCalrorexConnectionFailed(deviceId);
                        }
                    }
                }

            }
        }, CONNECT_TIMEOUT_MS);
    }

    /**
     * This method calls connectGatt(...) on the device, adds it to the map of
     * devices that are currently attempting to connect and starts the
     * connect timeout
     *
     * @param device   The bluetooth device to execute connectGatt on
     * @param callback The callback structure to fire off when connected.
     */
    private synchronized void connectGattDevice(final BluetoothDevice device, final Context context, final SensorGattCallback callback) {
        BluetoothGatt gatt;

        // The four-argument connectGatt with a transport exists only from API 23 (M); older
        // releases use the plain overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, callback);
            // connectGatt runs directly on the calling thread here, not posted; the GATT is stored
            // at once so the timeout and disconnect calls can reach it.
            pendingDevices.put(device.getAddress(), gatt);

            scheduleConnectTimeout(device.getAddress(), gatt, context);

        } else {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            pendingDevices.put(device.getAddress(), gatt);

            scheduleConnectTimeout(device.getAddress(), gatt, context);
        }
    }

    public synchronized boolean disconnectSensor(final String deviceId) {
        // Connected devices are looked up first, then pending ones, so a connect still in progress
        // can be cancelled too.
        BluetoothGatt gatt = connectedDevices.get(deviceId);

        if (gatt == null) {
            gatt = pendingDevices.get(deviceId);
        }

        if (gatt != null) {
            // Only disconnect, not close; the callback may still report the state change later and
            // remove the entry a second time, which does nothing.
            gatt.disconnect();


            for (OnDeviceUpdatedListener listener : updateListeners) {
                listener.onCalrorexDisconnected(deviceId);
            }

            connectedDevices.remove(deviceId);
            pendingDevices.remove(deviceId);
            return true;
        }

        return false;
    }

    public synchronized boolean disconnectAll() {
        this.post(new Runnable() {
            @Override
            public void run() {
                // The GATT objects are copied into a list so the maps can change during the loop.
                // Pending entries are disconnected and removed too, so their timeout reports
                // nothing.
                synchronized (SensorBluetoothController.this) {
                    List<BluetoothGatt> devices = new ArrayList<>();
                    devices.addAll(connectedDevices.values());
                    devices.addAll(pendingDevices.values());
                    for (BluetoothGatt gatt: devices) {
                        gatt.disconnect();

                        for (OnDeviceUpdatedListener listener : updateListeners) {
                            listener.onCalrorexDisconnected(gatt.getDevice().getAddress());
                        }
                    }

                    connectedDevices.clear();
                    pendingDevices.clear();
                }
            }
        });

        return true;
    }

    public void requestUpdateForAll() {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Starts service discovery again on every connected device; each finished
                // discovery sends new info to the listeners through the callback.
                synchronized (SensorBluetoothController.this) {
                    for (BluetoothGatt g : connectedDevices.values()) {
                        g.discoverServices();
                    }
                }
            }
        });
    }

    @Override
    public synchronized void onConnected(BluetoothGatt gatt) {
        // Moving the address from pending to connected happens inside one lock, so the timeout
        // never sees the device in neither map.
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
            connectedDevices.put(gatt.getDevice().getAddress(), gatt);
        }

        Log.d(TAG, "Sensor(" + gatt.getDevice().getAddress() + ") connected.");

        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCalrorexConnected(gatt.getDevice().getAddress());
        }

    }

    @Override
    public synchronized void onConnectionFailed(BluetoothGatt gatt) {
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
            connectedDevices.remove(gatt.getDevice().getAddress());
        }

        Log.d(TAG, "Sensor(" + gatt.getDevice().getAddress() + ") connecting failed.");

        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCalrorexConnectionFailed(gatt.getDevice().getAddress());
        }
    }

    /**
     * Synchronized on the controller like the other callbacks.
     */
    @Override
    public synchronized void onDisconnected(BluetoothGatt gatt) {
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
            connectedDevices.remove(gatt.getDevice().getAddress());
        }

        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCalrorexDisconnected(gatt.getDevice().getAddress());
        }
    }

    @Override
    public synchronized void onDeviceInfoReceived(BluetoothGatt gatt, DeviceInfo deviceInfo) {
        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCalrorexInfoRecieved(gatt.getDevice().getAddress(), deviceInfo);
        }
    }

    @Override
    public synchronized void onSensorInfoReceived(BluetoothGatt gatt, SensorInfo info) {
        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCalrorexSensorInfoReceived(gatt.getDevice().getAddress(), info);
        }
    }

    /**
     * Writes the start or stop command to the parking characteristic of the
     * sensor service of a connected Calrorex device.
     *
     * @param deviceID the ID of the Calrorex device to adjust the parking for.
     * @param isParking {@literal true} to send the start command, {@code false} to send the stop command.
     */
    public synchronized void setIsParkingForSensor(final String deviceID, final boolean isParking) {
        // The lookup runs later on the main thread, so a device that disconnects before then is
        // only logged and no command is written.
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = connectedDevices.get(deviceID);

                if (gatt != null) {
                    BluetoothGattService sensorService = gatt.getService(GattServices.DEVICE_SERVICE_SENSOR);

                    if (sensorService != null) {

                        BluetoothGattCharacteristic characteristic =  sensorService.getCharacteristic(GattServices.DEVICE_CHARACTER_IS_PARKING);

                        if (characteristic != null) {

                            Log.d("Sensor", "Setting parking to " + isParking);

                            // The command goes in as text, and writeCharacteristic is sent without
                            // checking whether the write was accepted.
                            characteristic.setValue(isParking ? GattServices.DEVICE_COMMAND_SENSOR_START : GattServices.DEVICE_COMMAND_SENSOR_STOP);

                            gatt.writeCharacteristic(characteristic);
                        } else {
                            Log.d(TAG, "Unable to set parking because characteristic is null");
                        }
                    } else {
                        Log.d(TAG, "Unable to set parking because service is null");
                    }

                } else {
                    Log.d(TAG, "Unable to set parking because gatt is null");
                }
            }
        });
    }

    public synchronized void registerUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.add(listener);
    }

    public synchronized void unregisterUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Receives updates from the calrorex controller to fire off to
     * a specific object
     */
    public interface OnDeviceUpdatedListener {
        void onCalrorexConnected(String btDevice);
        void onCalrorexConnectionFailed(String btDevice);
        void onCalrorexDisconnected(String btDevice);

        void onCalrorexInfoRecieved(String btDevice, DeviceInfo deviceInfo);
        void onCalrorexSensorInfoReceived(String btDevice, SensorInfo info);
    }

}
