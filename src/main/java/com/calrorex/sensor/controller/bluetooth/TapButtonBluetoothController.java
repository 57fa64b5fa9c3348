/*
 * Keeps one process-wide registry of tap button connections and fans their events out to any
 * number of registered listeners. A connect request opens a GATT link with a fresh
 * TapButtonGattCallback, parks the gatt in pendingDevices keyed by device address, and schedules a
 * 15 second timeout on this main-thread Handler. The callback's onConnected moves the entry to
 * connectedDevices. A disconnect, a failure or the timeout removes the entry and notifies
 * listeners. Most mutators and all callback handlers are synchronized on the controller, so the
 * maps and the listener list change under one lock, while posted work runs on the main looper.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends Handler to post timeout and disconnect work onto the main looper. It overrides no
 * message handling of its own.
 */
public class TapButtonBluetoothController extends Handler implements TapButtonGattCallback.TapButtonGattListener {
    private final static String TAG = "TapButtonBluetoothCtrl";
    /**
     * Counted from the connectGatt call, not from any reply by the device.
     */
    private final static int CONNECT_TIMEOUT_MS = 15000; // 15 sn

    /**
     * Every deviceID passed to these methods is the device's Bluetooth address.
     */
    public interface OnDeviceUpdatedListener {

        // Bağlı cihazları görmek için kullanılan methodlar
        void onTapButtonConnected(String deviceID);
        void onTapButtonDisconnected(String deviceID);
        void onTapButtonConnectionFailed(String deviceID);

        // Buluduğu cihazın verilerini güncellemesi için kullanılan methodlar
        void onTapButtonInfoRecieved(String deviceID, DeviceInfo newDeviceInfo);
        void onTapButtonStateChanged(String deviceID, String state);
    }

    /**
     * Created lazily by getInstance. The constructor is private, so no other code can create an
     * instance.
     */
    private static TapButtonBluetoothController instance;

    // Eğer daha önce connect olmuş cihaz varsa
    private Map<String, BluetoothGatt> connectedDevices = new HashMap<>();

    // Update olması için kullanılan listener listesi
    private List<OnDeviceUpdatedListener> updateListeners = new ArrayList<>();

    /**
     * Holds gatts from connectGatt until onConnected, a failure, a disconnect or the timeout
     * removes them. A device is never added while it is already in either map.
     */
    private final Map<String, BluetoothGatt> pendingDevices = new HashMap<>();


    public static TapButtonBluetoothController getInstance() {
        if (instance == null)
            instance = new TapButtonBluetoothController();

        return instance;
    }

    private TapButtonBluetoothController() {
        // Binding to the main looper makes posted and delayed runnables, and the listener calls
        // made from them, run on the UI thread.
        super(Looper.getMainLooper());
    }

    /**
     * Forgets every entry without disconnecting any gatt or notifying listeners. A pending timeout
     * then finds no entry and reports nothing.
     */
    public void clearDevices() {

        connectedDevices.clear();
        pendingDevices.clear();
    }

    /**
     * The work is posted, so this returns true before any device is disconnected. Pending entries
     * are disconnected and cleared too, so their timeouts report nothing.
     */
    public synchronized boolean disconnectAll() {
        post(new Runnable() {

            @Override
            public void run() {
                synchronized (TapButtonBluetoothController.this) {
                    // Both maps are copied into one list first, so the loop never walks a map that
                    // is cleared afterwards.
                    List<BluetoothGatt> gatts = new ArrayList<>();
                    gatts.addAll(connectedDevices.values());
                    gatts.addAll(pendingDevices.values());

                    for (BluetoothGatt gatt : gatts) {
                        gatt.disconnect();
                        for (OnDeviceUpdatedListener listener : updateListeners)
                            listener.onTapButtonDisconnected(gatt.getDevice().getAddress());
                    }

                    connectedDevices.clear();
                    pendingDevices.clear();
                }
            }
        });
        return true;
    }

    // Daha önce bağlı olan cihazların dönmesi için method
    public Set<String> getAvailableDeviceIDs() {

        // Returns a new empty set when nothing is connected. Otherwise it returns the map's own
        // key view, which changes as devices connect and drop.
        if (connectedDevices == null || connectedDevices.isEmpty())
            return new HashSet<>();

        return connectedDevices.keySet();
    }

    public synchronized void connectNewTapButton(Context context, BluetoothDevice newDevice) {

        // A device that is already pending or connected is ignored, so repeated calls never open a
        // second gatt for it.
        if (connectedDevices.containsKey(newDevice.getAddress()) || pendingDevices.containsKey(newDevice.getAddress())) {
            return;
        }

        // Each connection gets its own callback, which holds that device's info. All of the
        // callbacks report back to this controller.
        TapButtonGattCallback callback = new TapButtonGattCallback(this);

        connectGattDevice(newDevice, context, callback);
    }

    /**
     * After CONNECT_TIMEOUT_MS, a device still pending with this gatt is removed, disconnected and
     * reported as failed. A device that connected in time has already left pendingDevices, and one
     * connecting again holds a new gatt, so nothing happens for it.
     */
    private synchronized void scheduleConnectTimeout(final String deviceId, final BluetoothGatt gatt, Context context) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check and the removal run inside the controller lock, which the callbacks hold.
                synchronized(TapButtonBluetoothController.this) {
                    if (pendingDevices.containsKey(deviceId) && pendingDevices.get(deviceId) == gatt) {
                        // Connect olmadan önce timeout'a düştüyse timeout fail handlerını çalıştır
                        pendingDevices.remove(deviceId);
                        if (gatt != null) {
                            gatt.disconnect();
                        }
                        for (final OnDeviceUpdatedListener updateListener : updateListeners) {
                            updateListener.onTapButtonConnectionFailed(deviceId);
                        }
                    }
                }
            }
        }, CONNECT_TIMEOUT_MS);
    }

    private synchronized void connectGattDevice(BluetoothDevice newDevice, Context context, TapButtonGattCallback callback) {
        // The four-argument connectGatt with TRANSPORT_LE exists only from API 23 (M). Older
        // releases use the three-argument form, which does not name a transport.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection attempt instead of a background wait.
            BluetoothGatt connectingGatt = newDevice.connectGatt(context, false, callback);
            // The entry is stored before the timeout is scheduled, so the timeout's identity check
            // can match this exact gatt.
            pendingDevices.put(newDevice.getAddress(), connectingGatt);
            scheduleConnectTimeout(newDevice.getAddress(), connectingGatt, context);
        } else {
            BluetoothGatt connectingGatt = newDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            pendingDevices.put(newDevice.getAddress(), connectingGatt);
            scheduleConnectTimeout(newDevice.getAddress(), connectingGatt, context);
        }
    }

    // Update listenerları yönetmek için.
    public synchronized void registerDeviceUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.add(listener);
    }

    public synchronized void unregisterDeviceUpdateListener(OnDeviceUpdatedListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Looks in connectedDevices first and then in pendingDevices, so a connection still in
     * progress can be cancelled too. Listeners hear onTapButtonDisconnected at once. The method
     * returns false when the ID is in neither map.
     */
    public synchronized boolean disconnectTapButton(String deviceID) {
        BluetoothGatt gatt = connectedDevices.get(deviceID);
        if (gatt == null) {
            gatt = pendingDevices.get(deviceID);
        }
        if (gatt != null) {
            gatt.disconnect();
            for (OnDeviceUpdatedListener listener : updateListeners)
                listener.onTapButtonDisconnected(deviceID);
            connectedDevices.remove(deviceID);
            pendingDevices.remove(deviceID);
            return true;
        }
        return false;
    }

    /*
      Callbacklerden gelen eventler...
    */
    @Override
    public synchronized void onConnected(BluetoothGatt gatt) {
        Log.d(TAG, "TapButton connected.");
        // The inner lock on pendingDevices is taken while this synchronized method already holds
        // the controller lock.
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
            // From here the device counts as connected and appears in getAvailableDeviceIDs, even
            // though its info reads have not finished.
            connectedDevices.put(gatt.getDevice().getAddress(), gatt);

        }
        for (OnDeviceUpdatedListener listener : updateListeners)
            listener.onTapButtonConnected(gatt.getDevice().getAddress());
    }

    @Override
    public synchronized void onDisconnected(BluetoothGatt gatt) {
        // Removing the entry from both maps lets a later connectNewTapButton for this address open
        // a new gatt.
        synchronized (pendingDevices) {
            pendingDevices.remove(gatt.getDevice().getAddress());
            connectedDevices.remove(gatt.getDevice().getAddress());
        }
        for (OnDeviceUpdatedListener listener : updateListeners)
            listener.onTapButtonDisconnected(gatt.getDevice().getAddress());
    }

    @Override
    public synchronized void onConnectionFailed(BluetoothGatt gatt) {
        Log.d(TAG, "TapButton connect failed.");
        synchronized (pendingDevices) {
            // Failures can come from the read chain after onConnected, so the entry may already be
            // in connectedDevices. That is why both maps are cleared.
            pendingDevices.remove(gatt.getDevice().getAddress());
            connectedDevices.remove(gatt.getDevice().getAddress());
        }
        for (OnDeviceUpdatedListener listener : updateListeners)
            listener.onTapButtonConnectionFailed(gatt.getDevice().getAddress());
    }

    @Override
    public synchronized void onDeviceInfoRecieved(BluetoothGatt gatt, DeviceInfo deviceInfo) {
        // The DeviceInfo instance belongs to the device's TapButtonGattCallback and is passed on
        // as it is.
        for (OnDeviceUpdatedListener listener : updateListeners)
            listener.onTapButtonInfoRecieved(gatt.getDevice().getAddress(), deviceInfo);
    }

    @Override
    public synchronized void onDeviceStateChanged(BluetoothGatt gatt, String state) {
        // state is the trimmed text of the tap characteristic's latest notification.
        for (OnDeviceUpdatedListener listener : updateListeners)
            listener.onTapButtonStateChanged(gatt.getDevice().getAddress(), state);
    }
}
