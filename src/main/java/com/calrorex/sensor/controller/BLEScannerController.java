package com.calrorex.sensor.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrorex.sensor.utils.PermissionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton around the adapter's LE scan; every device it reports is remembered by address and
 * handed to all registered listeners.
 */
public final class BLEScannerController {

    private static final String TAG = "BLEScannerController";

    private static BLEScannerController instance;

    /**
     * While set, startScan does nothing.
     */
    public boolean BlockBLEScanning = false;

    // Scan results arrive on a binder thread, so both collections are thread-safe.
    private final List<BLEScannerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only from startLeScan's result, so a refused start leaves it false and the next
     * startScan tries again.
     */
    private boolean isScanning = false;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Keyed by address, so a device seen again replaces its entry, and listeners are told
            // about every sighting.
            devices.put(device.getAddress(), device);
            for (BLEScannerListener listener : listeners) {
                listener.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    private BLEScannerController() {

    }

    /**
     * Lazy and unsynchronized, so the first call should happen on a single thread.
     */
    public static BLEScannerController getInstance() {
        if (instance == null) {
            instance = new BLEScannerController();
        }
        return instance;
    }

    public void registerListener(BLEScannerListener listener) {
        // A listener is added at most once, so it is never called twice for one result.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BLEScannerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the LE scan unless blocked, already running, Bluetooth is off or the Bluetooth
     * permissions are missing.
     */
    public void startScan(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (BlockBLEScanning || isScanning || context == null || adapter == null || !adapter.isEnabled()
                || !PermissionUtils.hasBluetoothPermissions(context)) {
            return;
        }
        Log.d(TAG, "Start LE scan");
        isScanning = adapter.startLeScan(leScanCallback);
    }

    public void stopScan(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The stop call is skipped when no scan runs, but the flag is cleared either way.
        if (adapter != null && isScanning) {
            Log.d(TAG, "Stop LE scan");
            adapter.stopLeScan(leScanCallback);
        }
        isScanning = false;
    }

    /**
     * Restarts the scan once after delayMs, so a scan the system has ended runs again.
     */
    public void startPendingScan(final Context context, int delayMs) {
        // Each call posts its own restart on the main thread. Calls are not merged, so several
        // restarts can queue up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan(context);
                startScan(context);
            }
        }, delayMs);
    }

    /**
     * The devices found so far, keyed by address.
     */
    public Map<String, BluetoothDevice> getDevices() {
        // The live map, not a copy. It only grows, since nothing here removes an entry.
        return devices;
    }

    public interface BLEScannerListener {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }
}
