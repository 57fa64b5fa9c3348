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
 * Singleton that runs single Wi-Fi scans and hands the SSIDs found to registered listeners.
 */
public final class WiFiScannerController {

    private static final String TAG = "WiFiScannerController";

    private static WiFiScannerController instance;

    private final List<WiFiScannerListener> listeners = new ArrayList<>();
    private Set<String> lastSsids = new HashSet<>();
    /**
     * Registered while a scan is pending, null otherwise.
     */
    private BroadcastReceiver receiver;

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

    public void registerListener(WiFiScannerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(WiFiScannerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a scan; its results go to the listeners once, then the receiver is removed.
     */
    public void singleScan(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    appContext.unregisterReceiver(this);
                    receiver = null;
                    onScanResults(wm.getScanResults());
                }
            };
            appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        Log.d(TAG, "Start Wi-Fi scan");
        wm.startScan();
    }

    private void onScanResults(List<ScanResult> results) {
        ArrayList<String> ssids = new ArrayList<>();
        for (ScanResult result : results) {
            ssids.add(result.SSID.replace("\"", ""));
        }

        // A major change is any difference between this scan's set of SSIDs and the last one's.
        Set<String> ssidSet = new HashSet<>(ssids);
        Boolean majorChanges = !ssidSet.equals(lastSsids);
        lastSsids = ssidSet;

        for (WiFiScannerListener listener : new ArrayList<>(listeners)) {
            listener.onDevicesFound(ssids, majorChanges);
        }
    }

    public interface WiFiScannerListener {
        void onDevicesFound(ArrayList<String> ssids, Boolean majorChanges);
    }
}
