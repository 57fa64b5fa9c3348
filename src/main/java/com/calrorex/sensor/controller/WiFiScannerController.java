package com.calrorex.sensor.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that starts Wi-Fi scans and hands the SSIDs of every scan to registered listeners.
 */
public final class WiFiScannerController {

    private static final String TAG = "WiFiScannerController";

    private static WiFiScannerController instance;

    /**
     * A plain list, so register and unregister on one thread. The receiver, registered without a
     * handler, runs on the main thread.
     */
    private final List<WiFiScannerListener> listeners = new ArrayList<>();
    private Set<String> lastSsids = new HashSet<>();
    private Context appContext;
    /**
     * Registered while there are listeners: every scan's results, the phone's own scans too, go
     * to them.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResults(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults());
        }
    };

    private WiFiScannerController() {

    }

    /**
     * Lazy and unsynchronized, so the first call should happen on a single thread.
     */
    public static WiFiScannerController getInstance() {
        if (instance == null) {
            instance = new WiFiScannerController();
        }
        return instance;
    }

    /**
     * Called once per process, before any listener registers.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public void registerListener(WiFiScannerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Registered with the first listener and unregistered with the last, so the receiver
            // is never registered twice.
            if (listeners.size() == 1) {
                appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
    }

    public void unregisterListener(WiFiScannerListener listener) {
        // remove returns false for a listener that never registered, so that case leaves the
        // receiver alone.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            appContext.unregisterReceiver(receiver);
        }
    }

    /**
     * Starts a scan; its results reach the listeners through the receiver.
     */
    public void singleScan(Context context) {
        if (context == null) {
            return;
        }
        Log.d(TAG, "Start Wi-Fi scan");
        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
    }

    private void onScanResults(List<ScanResult> results) {
        ArrayList<String> ssids = new ArrayList<>();
        for (ScanResult result : results) {
            // Quotes are stripped. Duplicate names stay in this list, and only the set below drops
            // them.
            ssids.add(result.SSID.replace("\"", ""));
        }

        // A major change is any difference between this scan's set of SSIDs and the last one's.
        Set<String> ssidSet = new HashSet<>(ssids);
        // Last scan {A, B} and this scan [B, A, A] give equal sets, so false. The first scan
        // compares against the empty set.
        Boolean majorChanges = !ssidSet.equals(lastSsids);
        lastSsids = ssidSet;

        // Copied so that a listener can unregister itself while it is being called.
        for (WiFiScannerListener listener : new ArrayList<>(listeners)) {
            listener.onDevicesFound(ssids, majorChanges);
        }
    }

    public interface WiFiScannerListener {
        void onDevicesFound(ArrayList<String> ssids, Boolean majorChanges);
    }
}
