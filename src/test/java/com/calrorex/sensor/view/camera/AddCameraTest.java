/*
 * Walks AddCameraActivity's ViewPager wizard under Robolectric. The setup button moves to page 1,
 * Bluetooth picking; a camera connecting over Bluetooth leads to page 2, the Wi-Fi step. Joining a
 * camera network leads to page 3, and the activity then finishes. Device state comes from
 * CameraBluetoothTest.readyPhone and the WifiControllerTest helpers. The wizard works with delayed
 * steps, so tests move time with idle(ms) instead of sleeping. The third test destroys the
 * activity while a tapped camera has not answered and then runs past the pending delays.
 */
package com.calrorex.sensor.view.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.CameraBluetoothTest;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.wifi.WifiControllerTest;
import com.calrorex.sensor.model.CalrorexCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 8: adding a camera through AddCameraActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

    @Test
    public void addsCameraFoundOverBluetoothOnceOnItsWifi() throws Exception {
        CameraBluetoothTest.readyPhone();
        // The phone starts on a non-camera network, which the Wi-Fi step later shows and refuses.
        WifiControllerTest.playWifi("HomeNet");
        ActivityController<AddCameraActivity> controller = Robolectric.buildActivity(AddCameraActivity.class).setup();
        AddCameraActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        activity.findViewById(R.id.button_setup).performClick();
        // idle(0) runs work already due without moving the clock.
        idle(0);
        assertEquals(1, pager.getCurrentItem());

        // The scan finds a sensor and the camera; only the camera (LPS) is offered.
        BluetoothDevice camera = CameraBluetoothTest.device("00:11:22:33:55:02", "LPS-1080");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // A sensor named CALROREX is scanned first; only LPS devices are offered.
        scan.onLeScan(CameraBluetoothTest.device("00:11:22:33:55:01", "CALROREX"), -50, new byte[0]);
        scan.onLeScan(camera, -50, new byte[0]);
        // The same camera seen again with another RSSI still leaves one list entry, so repeat
        // sightings are merged.
        scan.onLeScan(camera, -40, new byte[0]);
        ListView list = activity.findViewById(R.id.list_view_camera_bts);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(0));
        // 4.5 s pass before the camera answers, yet the wizard still goes on afterwards.
        idle(4500);
        CameraBluetoothTest.playCamera(camera);
        idle(0);
        assertEquals(activity.getString(R.string.connected_to_camera_bt), ShadowToast.getTextOfLatestToast());
        // The move to page 2 follows 3 s after the connected toast.
        idle(3000);
        assertEquals(2, pager.getCurrentItem());
        // A late answer is no failure; turned now, the wizard keeps the camera.
        assertEquals(activity.getString(R.string.connected_to_camera_bt), ShadowToast.getTextOfLatestToast());
        // Recreating mimics a configuration change; the new instance must keep page 2 and the
        // picked camera, which the stored record at the end shows.
        controller.recreate();
        activity = controller.get();
        // Views are looked up again because the old ones belong to the destroyed instance.
        pager = activity.findViewById(R.id.view_pager);

        // On the home network the Wi-Fi step refuses to go on; the user joins the camera's network
        // in the Wi-Fi settings and comes back.
        Button next = activity.findViewById(R.id.button_next);
        TextView current = activity.findViewById(R.id.text_view_current_wifi);
        // The shown SSID is unquoted.
        assertEquals("HomeNet", current.getText().toString());
        assertFalse(next.isEnabled());
        activity.findViewById(R.id.button_open_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The wizard is stopped while the user is in the system Wi-Fi settings.
        controller.pause().stop();
        WifiControllerTest.playWifi("TYPE_S_1080P_BUC_8");
        // Within 1 s of joining, the stopped wizard has started an intent to bring itself back; it
        // is captured next and delivered later by newIntent.
        idle(1000);
        Intent back = shadowOf(activity).getNextStartedActivity();
        // Resuming refreshes the shown SSID and enables Next.
        controller.restart().resume();
        idle(0);
        assertEquals("TYPE_S_1080P_BUC_8", current.getText().toString());
        assertTrue(next.isEnabled());
        // Joining it brought the wizard back, which goes on as Next does.
        controller.newIntent(back);
        idle(0);
        assertEquals(3, pager.getCurrentItem());
        // 3 s after reaching page 3 the activity finishes.
        idle(3000);
        assertTrue(activity.isFinishing());

        // Stored on the phone with the camera's Bluetooth address, Wi-Fi and stream.
        CalrorexCameraDAO.getInstance().loadAll(activity);
        assertEquals(1, CalrorexCameraDAO.getInstance().getCalrorexCameras().size());
        CalrorexCamera stored = CalrorexCameraDAO.getInstance().getCalrorexCameras().get(0);
        assertEquals("TYPE_S_1080P_BUC_8", stored.getSsid());
        assertEquals(camera.getAddress(), stored.getDeviceId());
        assertEquals("rtsp://192.168.1.1/live", stored.getStreamUrl());
        controller.pause().stop().destroy();
    }

    @Test
    public void wifiStepJoinsOnlyCameraNetworks() throws Exception {
        CameraBluetoothTest.readyPhone();
        WifiControllerTest.playWifi("HomeNet");
        ActivityController<AddCameraActivity> controller = Robolectric.buildActivity(AddCameraActivity.class).setup();
        AddCameraActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        activity.findViewById(R.id.button_setup).performClick();
        // Jumps straight to the Wi-Fi step, skipping Bluetooth.
        pager.setCurrentItem(2);
        idle(0);

        // A camera network's name is the prefix and one or two characters; the first one the
        // phone's Wi-Fi scans find is joined, and only once.
        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Traced against the rule: "HomeNet" lacks the prefix, the bare prefix has zero extra
        // characters and "ABC" has three. Only "TYPE_S_1080P_BUC_9", with one, qualifies.
        scan(activity, "HomeNet", "TYPE_S_1080P_BUC_", "TYPE_S_1080P_BUC_ABC", "TYPE_S_1080P_BUC_9");
        // A later scan with another valid name adds nothing; the count stays at 1.
        scan(activity, "TYPE_S_1080P_BUC_7");
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals("\"TYPE_S_1080P_BUC_9\"", wm.getConfiguredNetworks().get(0).SSID);

        // Once on it the wizard may go on; dropping back to another network steps back a page.
        Button next = activity.findViewById(R.id.button_next);
        WifiControllerTest.playWifi("TYPE_S_1080P_BUC_9");
        assertTrue(next.isEnabled());
        WifiControllerTest.playWifi("HomeNet");
        assertFalse(next.isEnabled());
        // Leaving the camera network drops the wizard from page 2 to page 1.
        assertEquals(1, pager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingWhileATappedCameraIsSilentIsSafe() throws Exception {
        CameraBluetoothTest.readyPhone();
        WifiControllerTest.playWifi("HomeNet");
        ActivityController<AddCameraActivity> controller = Robolectric.buildActivity(AddCameraActivity.class).setup();
        controller.get().findViewById(R.id.button_setup).performClick();
        idle(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(CameraBluetoothTest.device("00:11:22:33:55:03", "LPS-1080"), -50, new byte[0]);
        ListView list = controller.get().findViewById(R.id.list_view_camera_bts);
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(0));
        // The tapped camera never answers before the activity is destroyed.
        controller.pause().stop().destroy();
        // 7 s of looper time runs every delayed step posted so far against the destroyed activity;
        // the test fails only if one throws.
        idle(7000);
    }

    private static void scan(Context context, String... ssids) {
        // Only sets the results; the broadcast below stands in for the phone's own scan.
        WifiControllerTest.scanFinds(ssids);
        // The phone's own scan: the Wi-Fi page asks for none.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
    }

    static void idle(long ms) {
        // idleFor moves the main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
