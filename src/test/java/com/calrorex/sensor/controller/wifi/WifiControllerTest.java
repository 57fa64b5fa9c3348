/*
 * Drives WifiController through simulated Wi-Fi changes under Robolectric and checks three things:
 * which transitions reach its listener, how quoted and unquoted SSIDs match, and how joining adds
 * a configured network. The static helpers playWifi, scanFinds and broadcast are shared with the
 * camera and service tests. broadcast sets the WifiManager connection info and the
 * ConnectivityManager active network first, then sends NETWORK_STATE_CHANGED_ACTION and idles the
 * main looper, so receivers read a platform state that agrees with the intent. The WifiController
 * singleton keeps its state across tests, so the event-counting test clears it first.
 */
package com.calrorex.sensor.controller.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** WifiController's duplicate-state filter and SSID handling. */
@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {

    @Test
    public void reportsEachTransitionOnceUnderThePlainSsid() throws Exception {
        // A new process: no state seen yet.
        ReflectionHelpers.setField(WifiController.getInstance(), "wifiStatus", new HashMap<>());
        // Each callback is recorded as "up" or "down" plus the SSID it was given, so the final
        // assertion checks order, direction and name together.
        List<String> events = new ArrayList<>();
        WifiController.OnWiFiUpdateListener listener = new WifiController.OnWiFiUpdateListener() {
            public void onWifiConnected(String ssid) { events.add("up " + ssid); }
            public void onWifiDisconnected(String ssid) { events.add("down " + ssid); }
        };
        WifiController.getInstance().registerWifiUpdateListener(listener);
        // The CONNECTING broadcast inside playWifi counts as not connected and gives "down
        // Garage"; CONNECTED gives "up Garage". The repeated CONNECTED on the next line adds
        // nothing.
        playWifi("Garage");
        broadcast("Garage", NetworkInfo.State.CONNECTED);
        // The disconnect carries the platform's unknown-SSID marker, yet the event is "down
        // Garage", the last network seen. The repeated DISCONNECTED after it adds nothing.
        playWifi(null);
        broadcast(null, NetworkInfo.State.DISCONNECTED);
        // Leaving is reported for the network left, so joining it again is reported too.
        broadcast("Garage", NetworkInfo.State.CONNECTED);
        // After unregistering, the Street join adds no event, so the list stays at four entries.
        WifiController.getInstance().unregisterWifiUpdateListener(listener);
        playWifi("Street");
        // broadcast wraps every SSID in quotes as the platform does, while the listener gets plain
        // names.
        assertEquals(List.of("down Garage", "up Garage", "down Garage", "up Garage"), events);
    }

    /**
     * WifiOff makes getConfiguredNetworks return null once Wi-Fi is disabled, which the last
     * connectToWifi call runs into.
     */
    @Test
    @Config(shadows = WifiOff.class)
    public void matchesAndJoinsNetworksByPlainSsid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiController wifi = WifiController.getInstance();
        // Associated but without an address yet is not connected.
        broadcast("TYPE_S_1080P_BUC_W", NetworkInfo.State.CONNECTING);
        assertFalse(wifi.isConnectedToWifi(app, "TYPE_S_1080P_BUC_W"));
        playWifi("TYPE_S_1080P_BUC_W");
        assertTrue(wifi.isConnectedToWifi(app, "TYPE_S_1080P_BUC_W"));
        // A quoted argument matches too.
        assertTrue(wifi.isConnectedToWifi(app, "\"TYPE_S_1080P_BUC_W\""));
        // Only the last character differs, so matching is on the whole name, not the shared
        // prefix.
        assertFalse(wifi.isConnectedToWifi(app, "TYPE_S_1080P_BUC_X"));
        assertEquals("TYPE_S_1080P_BUC_W", wifi.getCurrentSsid(app));

        // Joining adds one open network entry, however often it is asked, and switches to it.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.connectToWifi(app, "TYPE_S_1080P_BUC_Y");
        // The second call with the same SSID must not add a duplicate entry, as the size check
        // below shows.
        wifi.connectToWifi(app, "TYPE_S_1080P_BUC_Y");
        WifiConfiguration network = wm.getConfiguredNetworks().get(0);
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals("\"TYPE_S_1080P_BUC_Y\"", network.SSID);
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The shadow records the last enableNetwork call as (network id, disableOthers), so true
        // means the other networks were disabled.
        assertEquals(Pair.create(network.networkId, true), shadowOf(wm).getLastEnabledNetwork());
        // With Wi-Fi off there is nothing to join.
        wm.setWifiEnabled(false);
        // Nothing is asserted; the test fails only if this call throws with no configured-network
        // list.
        wifi.connectToWifi(app, "TYPE_S_1080P_BUC_Z");
    }

    /** The platform lists no configured networks while Wi-Fi is off. */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // While Wi-Fi is enabled, the base shadow's list is returned unchanged.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    /**
     * Plays the phone joining ssid as the platform reports it (connecting, then connected with an
     * address), or with null leaving its network.
     */
    public static void playWifi(String ssid) throws Exception {
        // null means leaving: one DISCONNECTED broadcast with the unknown-SSID marker.
        if (ssid == null) {
            broadcast(null, NetworkInfo.State.DISCONNECTED);
        } else {
            // Connecting comes first, so receivers see an association without an address before
            // the connected state.
            broadcast(ssid, NetworkInfo.State.CONNECTING);
            broadcast(ssid, NetworkInfo.State.CONNECTED);
        }
    }

    /** The phone's Wi-Fi scans find ssids. */
    public static void scanFinds(String... ssids) {
        // Only SSID is set on each result; every other field keeps its default.
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Only stores what getScanResults returns. No scan-results broadcast is sent, so callers
        // such as AddCameraTest.scan send it themselves.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** One network-state broadcast, with the connection info the platform has at that moment. */
    static void broadcast(String ssid, NetworkInfo.State state) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only CONNECTED gets a real address and an active network; CONNECTING and DISCONNECTED
        // get neither.
        boolean connected = state == NetworkInfo.State.CONNECTED;
        // DetailedState.valueOf(state.name()) needs a DetailedState with the same name as the
        // State, or it throws IllegalArgumentException.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : "\"" + ssid + "\"");
        shadowOf(info).setInetAddress(InetAddress.getByName(connected ? "192.168.1.100" : "0.0.0.0"));
        // The connection info and active network are set before the intent goes out, so a receiver
        // querying the managers sees the new state.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? network : null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Broadcasts are delivered on the main looper, so idling runs the receivers before
        // returning and callers can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
