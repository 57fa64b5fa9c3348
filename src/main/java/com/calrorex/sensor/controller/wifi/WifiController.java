/*
 * Tracks Wi-Fi connection changes and manages joining, leaving and describing Wi-Fi networks
 * through the platform WifiManager, shared as one lazily created instance. After registerReceiver,
 * each network-state broadcast is resolved to an unquoted SSID, checked against the last state
 * stored for that SSID, and only real changes are passed to every registered OnWiFiUpdateListener.
 * The connectedSsid field links a connect event to the later disconnect, when the platform no
 * longer reports the name. The other methods query or act on the current connection directly, each
 * returning early or a fixed value when given a null context.
 */
package com.calrorex.sensor.controller.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiController extends Handler {

    /**
     * Listeners are called in the order they were added; the same listener added twice is called
     * twice per event, and each unregister removes one occurrence.
     */
    private List<OnWiFiUpdateListener> onWiFiUpdateListenerList = new ArrayList<>();
    private static WifiController instance;
    /**
     * Last reported state per SSID, used to drop repeated broadcasts; entries are only
     * overwritten, never removed.
     */
    private Map<String, NetworkInfo.State> wifiStatus = new HashMap<>();
    /**
     * The SSID last reported as connected; a disconnect no longer carries it.
     */
    private String connectedSsid;

    private WifiController() {

    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that carry no network info extra are ignored.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // The platform reports SSIDs in quotes, so "\"CAM_01\"" becomes CAM_01, the
                    // form listeners and stored cameras compare against.
                    String current = wm.getConnectionInfo().getSSID().replace("\"", "");
                    // Once the network is left the platform reports an unknown SSID, so the
                    // disconnect is keyed by the network that was connected.
                    final String ssid = !info.isConnected() && WifiManager.UNKNOWN_SSID.equals(current)
                            && connectedSsid != null ? connectedSsid : current;

                    // Example: two CONNECTED broadcasts for CAM_01 in a row notify once; a
                    // DISCONNECTED between them stores a new state, so the next CONNECTED notifies
                    // again.
                    NetworkInfo.State prev = wifiStatus.get(ssid);
                    if (prev != null && prev.equals(info.getState())) {
                        return;
                    }

                    wifiStatus.put(ssid, info.getState());

                    if (info.isConnected()) {
                        // Remembered so the following disconnect can be reported under this name
                        // instead of the unknown SSID.
                        connectedSsid = ssid;
                        for (OnWiFiUpdateListener listener : onWiFiUpdateListenerList) {
                            listener.onWifiConnected(ssid);
                        }
                    } else {
                        for (OnWiFiUpdateListener listener : onWiFiUpdateListenerList) {
                            listener.onWifiDisconnected(ssid);
                        }
                    }
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /**
     * The first call creates the instance, and every later call returns that same object, so
     * listeners and SSID state are shared across callers.
     */
    public static WifiController getInstance() {
        if (instance == null) {
            instance = new WifiController();
        }
        return instance;
    }

    /**
     * Adds an open network with no key management, for example SSID CAM_01 stored as "\"CAM_01\"",
     * because configured SSIDs are compared in quoted form elsewhere in this class.
     */
    public void putConfig(Context context, String ssid) {
        if (context == null) {
            return;
        }

        WifiManager wm = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = String.format("\"%s\"", ssid);
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wm.addNetwork(wc);
    }

    /**
     * Returns the unquoted SSID only when the active network is Wi-Fi; a null context, no active
     * network or a non-Wi-Fi network all give "Unknown".
     */
    public String getCurrentSsid(Context context) {
        if (context == null) {
            return "Unknown";
        }

        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getSSID().replace("\"", "");
        } else {
            return "Unknown";
        }
    }

    /**
     * Joins the network named by the unquoted ssid, first adding an open configuration if none
     * exists for it.
     */
    public void connectToWifi(Context context, String ssid) {
        if (context == null) {
            return;
        }

        WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        // Wi-Fi that is turned off lists no configured networks, so there is nothing to join.
        if (wm.getConfiguredNetworks() == null) {
            return;
        }

        // getConfigForSSID is reached only after the null check above, because it iterates the
        // configured list directly.
        if (getConfigForSSID(wm, ssid) == null) {
            putConfig(context, ssid);
        }

        // The list is read again so a configuration just added by putConfig is found;
        // enableNetwork with true disables the other networks, and reconnect then joins the
        // enabled one.
        for (WifiConfiguration wc : wm.getConfiguredNetworks()) {
            if (wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) {
                wm.enableNetwork(wc.networkId, true);
                wm.reconnect();
                break;
            }
        }
    }

    /**
     * Drops the current connection only; configured networks stay in place.
     */
    public void releaseCurrentWifi(Context context) {
        if (context == null) {
            return;
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.disconnect();
    }

    /**
     * Returns the first configuration whose quoted SSID equals the given name, or null; the caller
     * must make sure getConfiguredNetworks is not null.
     */
    private WifiConfiguration getConfigForSSID(WifiManager wm, String ssid) {
        for (WifiConfiguration wc : wm.getConfiguredNetworks()) {
            if (wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) {
                return wc;
            }
        }
        return null;
    }

    /**
     * True only when an IP address is assigned, meaning it is not 0, and the current SSID matches;
     * quotes are removed on both sides, so "\"CAM_01\"" and CAM_01 match.
     */
    public boolean isConnectedToWifi(Context context, String ssid) {
        if (context == null) {
            return false;
        }

        WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        return wm.getConnectionInfo().getIpAddress() != 0
                && ssid != null
                && ssid.replace("\"", "").equals(wm.getConnectionInfo().getSSID().replace("\"", ""));
    }

    public String getCurrentWifiIP(Context context) {
        if (context == null) {
            return "0.0.0.1";
        }

        WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        // The address is an int holding the first octet in its lowest byte.
        int ip = wm.getConnectionInfo().getIpAddress();
        // Example: ip 0x0100A8C0 gives bytes C0, A8, 00, 01 from low to high, formatted as
        // 192.168.0.1.
        return String.format(
                "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    public void registerWifiUpdateListener(OnWiFiUpdateListener onWiFiUpdateListener) {
        onWiFiUpdateListenerList.add(onWiFiUpdateListener);
    }

    public void unregisterWifiUpdateListener(OnWiFiUpdateListener onWiFiUpdateListener) {
        onWiFiUpdateListenerList.remove(onWiFiUpdateListener);
    }

    /**
     * Receives unquoted SSIDs for connect and disconnect changes from the broadcast receiver.
     */
    public interface OnWiFiUpdateListener {
        void onWifiConnected(String ssid);
        void onWifiDisconnected(String ssid);
    }
}
