/*
 * Tests the camera tab of MainTabActivity. With a camera stored, the tab scans over Bluetooth and
 * connects to wake the camera's Wi-Fi. It adds and enables the camera's network, and once the
 * phone is on that SSID it puts an FNVRVideoView into video_layout. It also checks the resize
 * handle on the range image, that an account can lack the camera tab, and the add-camera offer,
 * which CameraFragment's static dialogShown limits to one per process. openCameraTab is the shared
 * setup: sign in, optionally store a camera, ready the phone on a home network and open the tab.
 */
package com.calrorex.sensor.view.camera;

import static com.calrorex.sensor.view.camera.AddCameraTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.bluetooth.CameraBluetoothTest;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.wifi.WifiControllerTest;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.camera.setup.SetupFactory;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenlavik.player.fnplayerlib.FN360Player.FNVRVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the camera tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    @Test
    public void wakesCameraJoinsItsWifiPlaysAndKeepsRangeSize() throws Exception {
        BluetoothDevice camera = CameraBluetoothTest.device("00:11:22:33:66:01", "LPS-1080");
        ActivityController<MainTabActivity> controller = openCameraTab("tester1@alpha.example", camera, "TYPE_S_1080P_BUC_1");
        MainTabActivity activity = controller.get();
        TextView loading = activity.findViewById(R.id.text_view_loading);
        // The loading text goes through three stages: searching for the camera, turning its Wi-Fi
        // on, then searching for its Wi-Fi.
        assertEquals(activity.getString(R.string.searching_camera), loading.getText().toString());

        // The camera advertises; the app connects to it, which turns on the camera's Wi-Fi.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(CameraBluetoothTest.device("00:11:22:33:66:02", "LPS-OTHER"), -50, new byte[0]);
        scan.onLeScan(camera, -50, new byte[0]);
        idle(0);
        assertEquals(activity.getString(R.string.turning_camera_wifi_on), loading.getText().toString());
        CameraBluetoothTest.playCamera(camera);
        idle(0);
        assertEquals(activity.getString(R.string.searching_camera_wifi), loading.getText().toString());
        // After 1 s the camera's network has been added; its SSID is stored quoted, as the
        // platform requires.
        idle(1000);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"TYPE_S_1080P_BUC_1\"", wifi.getConfiguredNetworks().get(0).SSID);

        // On the home network instead, the camera is woken again; silent for 4 s, it is retried.
        WifiControllerTest.playWifi("HomeNet");
        scan.onLeScan(camera, -50, new byte[0]);
        idle(30_000);
        scan.onLeScan(camera, -50, new byte[0]);
        idle(0);
        // One GATT per scan of the camera, at each of the three onLeScan calls. The 30 s gap lets
        // the 4 s silence run out before the last scan.
        assertEquals(3, shadowOf(camera).getBluetoothGatts().size());

        // The phone joins the camera's network and the player starts on its stream.
        WifiControllerTest.playWifi("TYPE_S_1080P_BUC_1");
        // 500 ms lets the player be created; the loading text is hidden 100 ms later.
        idle(500);
        assertTrue(((ViewGroup) activity.findViewById(R.id.video_layout)).getChildAt(0) instanceof FNVRVideoView);
        idle(100);
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // Dragging the handle up grows the range image and keeps its size; 200 px or less is refused.
        View handle = activity.findViewById(R.id.view_resize);
        ImageView range = activity.findViewById(R.id.image_view_distance);
        int height = range.getHeight();
        // Dragging from y 100 to 60 moves the handle 40 px up, so the height grows by 40.
        drag(handle, 100, 60);
        assertEquals(height + 40, range.getLayoutParams().height);
        // Dragging down by the whole height would bring it to 40 px if the size followed the drag
        // as above. That is at or below 200, so it is refused and the size stays.
        drag(handle, 100, 100 + height);
        assertEquals(height + 40, range.getLayoutParams().height);

        // Opened again while on the camera's Wi-Fi, the tab plays at once, with the kept size.
        activity.selectTab(R.id.navigation_home);
        // Switching tabs builds the tab again.
        activity.selectTab(R.id.navigation_camera);
        idle(0);
        range = activity.findViewById(R.id.image_view_distance);
        // The layout first has its default height; the kept size is applied within the next 500
        // ms.
        assertEquals(height, range.getLayoutParams().height);
        idle(500);
        assertEquals(height + 40, range.getLayoutParams().height);
        assertTrue(((ViewGroup) activity.findViewById(R.id.video_layout)).getChildAt(0) instanceof FNVRVideoView);
        // Already on the camera's Wi-Fi, no new Bluetooth connection is made; the count stays at
        // 3.
        assertEquals(3, shadowOf(camera).getBluetoothGatts().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void cameraTabOnlyForGrantedAccountsAndAddOfferedOnce() throws Exception {
        // No camera is stored, and this account gets no camera item in the bottom navigation.
        ActivityController<MainTabActivity> other = openCameraTab("driver@other.example", null, null);
        assertNull(((BottomNavigationView) other.get().findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_camera));
        other.pause().stop().destroy();

        // A new process has not offered it yet.
        ReflectionHelpers.setStaticField(CameraFragment.class, "dialogShown", false);
        ActivityController<MainTabActivity> controller = openCameraTab("tester1@alpha.example", null, null);
        MainTabActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CameraFragment);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_add_camera), shadowOf(offer).getMessage().toString());
        // The positive button opens the add-camera wizard.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(AddCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.selectTab(R.id.navigation_home);
        activity.selectTab(R.id.navigation_camera);
        idle(0);
        // Reopening the tab shows no new dialog; the latest one is still the first offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
    }

    private static void drag(View handle, float fromY, float toY) {
        // Down, move and up at a fixed x and zero times. Only the y values matter to the handle.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, toY, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
        idle(0);
    }

    /**
     * Signs in email, stores camera (if given) as the wizard does, puts the phone on a home network
     * and opens the tab screen on the camera tab.
     */
    static ActivityController<MainTabActivity> openCameraTab(String email, BluetoothDevice camera, String ssid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setEmail(email);
        // The signed-in account decides whether the camera tab exists at all.
        UserDAO.getInstance().setCurrentUser(app, user);
        if (camera != null) {
            // Starts from SetupFactory's default camera, then sets the device's address and SSID,
            // as the wizard stores it.
            CalrorexCamera stored = SetupFactory.getDefaultCamera();
            stored.setDeviceId(camera.getAddress());
            stored.setSsid(ssid);
            CalrorexCameraDAO.getInstance().addCamera(stored);
            // saveAll writes the store so the activity loads the camera from the phone's storage.
            CalrorexCameraDAO.getInstance().saveAll(app);
        }
        CameraBluetoothTest.readyPhone();
        WifiControllerTest.playWifi("HomeNet");
        Intent intent = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_camera);
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        idle(0);
        return controller;
    }
}
