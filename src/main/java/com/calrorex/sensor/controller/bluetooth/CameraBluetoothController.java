package com.calrorex.sensor.controller.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrorex.sensor.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for handling opperations with Calrorex Devices
 */
public class CameraBluetoothController extends Handler implements CameraGattCallback.CameraGattListener {
    /**
     * One shared instance per process; getInstance does no locking, so it is meant to be first
     * called from a single thread.
     */
    private static CameraBluetoothController instance;

    private static final String TAG = "CameraBluetoothCtl";
    private static final int CONNECT_TIMEOUT_MS = 30000;

    /**
     * Keyed by device address; holds only devices whose callback reported a connection, and a
     * failed callback removes the entry again.
     */
    private Map<String, BluetoothGatt> connectedDevices = new HashMap<>();
    private List<OnDeviceUpdatedListener> updateListeners = new ArrayList<>();

    /**
     * Bluetooth devices that are current attempting to connect with Gatt but
     * haven't finished connecting yet
     */
    private final List<String> pendingDevices = new ArrayList<>();


    /**
     * Bound to the main looper, so every post and postDelayed runnable, including connectGatt and
     * the timeout, runs on the main thread.
     */
    private CameraBluetoothController() {
        super(Looper.getMainLooper());
    }

    public static CameraBluetoothController getInstance() {
        if (instance == null) {
            instance = new CameraBluetoothController();
        }
        return instance;
    }


    /**
     * The close loop and clear run later on the main thread, so true only means the work was
     * queued, and the map is still filled when this returns. No listener is told about the closed
     * devices.
     */
    public boolean disconnectAll() {
        this.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraBluetoothController.this) {
                    for (BluetoothGatt gatt: connectedDevices.values()) {
                        gatt.close();
                    }

                    connectedDevices.clear();
                }
            }
        });

        return true;
    }

    /**
     * Returns a copy, so callers can change the list without touching the map; an empty map gives
     * a new empty list.
     */
    public synchronized List<String> getAvailableDeviceIDs() {
        if (connectedDevices == null || connectedDevices.isEmpty()) {
            return new ArrayList<>();
        }

        return new ArrayList<>(connectedDevices.keySet());
    }

    /**
     * Connect to a bluetooth device
     *
     * @param device the device to connect to
     */
    public synchronized void connectNewCameraBT(final Context context, final BluetoothDevice device) {
        // An address already connected or still connecting is ignored, so each device holds at
        // most one GATT connection.
        if (connectedDevices.containsKey(device.getAddress()) || pendingDevices.contains(device.getAddress())) {
            return;
        }
        System.out.println("CONNECTING TO BT");
        connectGattDevice(device, context, new CameraGattCallback(this));
    }

    /**
     * Posts a safety timer to the handler that drops the device from the
     * pending list if it still hasn't connected when the timeout runs out.
     *
     * @param deviceId the address of the device we are trying to connect with.
     */
    private void scheduleConnectTimeout(final String deviceId, final Context context) {
        // After 30000 ms the address leaves the pending list whether or not the connection is
        // still in progress, so the same device may be connected again; the GATT is not closed and
        // no listener is told.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingDevices.contains(deviceId)) {
                    synchronized (pendingDevices) {
                        pendingDevices.remove(deviceId);
                    }
                }

            }
        }, CONNECT_TIMEOUT_MS);
    }

    /**
     * This method adds this device to a list of devices that are currently
     * attempting to connect, starts the connect timeout, then posts
     * connectGatt(...) on the device
     *
     * @param bluetoothDevice The bluetooth device to execute connectGatt on
     * @param callback        The callback structure to fire off when connected.
     */
    private void connectGattDevice(final BluetoothDevice bluetoothDevice, final Context context, final CameraGattCallback callback) {

        // The address is marked pending before connectGatt is posted, so a second call made before
        // the post runs is already rejected.
        synchronized (pendingDevices) {
            pendingDevices.add(bluetoothDevice.getAddress());
        }

        // The timeout starts now, not when connectGatt runs, so the 30000 ms include the wait in
        // the main queue.
        scheduleConnectTimeout(bluetoothDevice.getAddress(), context);

        this.post(new Runnable() {
            @Override
            public void run() {
                // The four-argument connectGatt with a transport exists only from API 23 (M);
                // older releases use the plain overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    bluetoothDevice.connectGatt(context, false, callback);
                } else {
                    bluetoothDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
                }
            }
        });

    }

    /**
     * Adds an update listener to the update listen queue.
     * An update listener will fire whenever an update is
     * received from a calrorex device.
     *
     * @param listener The listener to register.
     */
    public synchronized void registerDeviceUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.add(listener);
    }

    public synchronized void unregisterDeviceUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.remove(listener);
    }

    @Override
    public synchronized void onConnected(BluetoothGatt gatt) {
        Log.d(TAG, "TapButton connected.");

        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
        }
        // A repeated connect for the same address replaces the stored GATT and closes the old one.
        BluetoothGatt previous = connectedDevices.put(gatt.getDevice().getAddress(), gatt);
        if (previous != null && previous != gatt) {
            previous.close();
        }
        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCameraBTConnected(gatt.getDevice().getAddress());
        }
    }

    @Override
    public synchronized void onConnectionFailed(BluetoothGatt gatt) {
        Log.d(TAG, "TapButton connect failed.");
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
        }
        // Keeps the map free of GATT objects that the callback has already closed.
        connectedDevices.remove(gatt.getDevice().getAddress());
        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCameraBTConnectionFailed(gatt.getDevice().getAddress());
        }
    }

    @Override
    public synchronized void onDeviceInfoReceived(BluetoothGatt gatt, DeviceInfo deviceInfo) {
        for (OnDeviceUpdatedListener listener : updateListeners) {
            listener.onCameraBTInfoReceived(gatt.getDevice().getAddress(), deviceInfo);
        }
    }

    /**
     * Receives updates from the calrorex controller to fire off to
     * a specific object
     */
    public interface OnDeviceUpdatedListener {
        void onCameraBTConnected(String btDevice);
        void onCameraBTConnectionFailed(String btDevice);
        void onCameraBTDisconnected(String btDevice);

        void onCameraBTInfoReceived(String btDevice, DeviceInfo deviceInfo);
    }
}
