/*
 * Checks CamerasFragment, reached through the settings preferences as a user would. A saved camera
 * is listed by SSID. While one exists, the add button is dimmed to alpha 0.5 and a tap only shows
 * a toast. Deleting the camera removes it from the list and from storage, restores full alpha, and
 * lets add start AddCameraActivity.
 */
package com.calrorex.sensor.view.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.view.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 9: managing cameras in CamerasFragment, with its one-camera limit. */
@RunWith(RobolectricTestRunner.class)
public class CamerasFragmentTest {

    @Test
    public void listsDeletesAndAllowsOneCamera() {
        Application app = RuntimeEnvironment.getApplication();
        CalrorexCamera camera = new CalrorexCamera();
        camera.setSsid("TYPE_S_1080P_BUC_5");
        camera.setDeviceId("00:11:22:33:88:01");
        CalrorexCameraDAO.getInstance().addCamera(camera);
        // Saved to storage before the activity starts, so the fragment lists it when it loads.
        CalrorexCameraDAO.getInstance().saveAll(app);

        // Settings tab, Devices, Manage cameras, as the user goes.
        Intent intent = new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.EXTRA_SELECTED_TAB, R.id.navigation_settings);
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        MainTabActivity activity = controller.get();
        // Each preference click replaces the fragment in the container, so the current one is
        // looked up on every step and the looper idled to commit the transaction.
        for (String key : new String[]{"key_sub_devices", "key_manage_cameras"}) {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            ((PreferenceFragmentCompat) shown).findPreference(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.settings_manage_cameras), activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list_view_cameras);
        // populateItems lays out the rows so getChildCount reflects the adapter.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        // The row shows the camera's SSID in the view named text_view_sensor.
        assertEquals("TYPE_S_1080P_BUC_5", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_sensor)).getText().toString());

        // One camera is the most: adding another is refused.
        assertEquals(0.5f, activity.findViewById(R.id.fab_button_add).getAlpha(), 0);
        activity.findViewById(R.id.fab_button_add).performClick();
        assertEquals(activity.getString(R.string.max_cameras_added_error), ShadowToast.getTextOfLatestToast());
        // null means the refusal started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting it empties the list and the phone's store, and adding opens the wizard.
        list.getChildAt(0).findViewById(R.id.image_view_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertEquals(0, list.getChildCount());
        // loadAll reads storage again, so an empty list shows the delete was saved, not just
        // shown.
        CalrorexCameraDAO.getInstance().loadAll(app);
        assertTrue(CalrorexCameraDAO.getInstance().getCalrorexCameras().isEmpty());
        assertEquals(1f, activity.findViewById(R.id.fab_button_add).getAlpha(), 0);
        activity.findViewById(R.id.fab_button_add).performClick();
        // With no camera left, the same button opens the add-camera wizard.
        assertEquals(AddCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
