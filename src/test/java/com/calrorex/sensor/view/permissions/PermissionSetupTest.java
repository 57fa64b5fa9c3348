/*
 * Walks the permission setup screen's pager and feeds back permission answers the way Android
 * returns them. Each page's next button makes a request, which Robolectric records both as a
 * permission request and as an activity started for result. answer takes that pending intent and
 * delivers a result carrying the permission names and grant codes. The activity's own result
 * handling then moves to the next page or finishes, and the ViewPager's current item shows how far
 * it got.
 */
package com.calrorex.sensor.view.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionSetupTest {

    /**
     * Short names for the grant codes placed in the result.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Set by each test before the helpers are used.
     */
    private PermissionSetupActivity activity;

    private int page() {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** Clicks the button of the page the pager shows and returns the permission request it made. */
    private ShadowActivity.PermissionsRequest clickPage() {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Idling runs pending pager and fragment work before the page's button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView()
                .findViewById(R.id.button_next).performClick();
        // Returns the request code and permission names from the most recent request.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers the pending permission request as the system's dialog does; no results is a cancelled dialog. */
    private void answer(String[] permissions, int... results) {
        // The request intent is consumed here, and passing it to receiveResult routes the answer
        // to the request code that asked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The extras use the platform's keys for permission names and results. Null data is what
        // the activity sees when the dialog is cancelled.
        Intent data = results.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // RESULT_OK is sent even for a cancellation, because the missing data is what marks it as
        // cancelled.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** Job 3: Bluetooth page, location page, done page; each grant moves on, done ends the setup. */
    @Test
    public void pagesThroughBluetoothLocationDone() {
        activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        assertEquals(0, page());
        ShadowActivity.PermissionsRequest request = clickPage();
        // Request code 1 is the Bluetooth pair, and code 2 on the next page is location.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, request.requestedPermissions);
        answer(request.requestedPermissions, GRANTED, GRANTED);
        assertEquals(1, page());

        request = clickPage();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        answer(request.requestedPermissions, GRANTED);
        assertEquals(2, page());
        assertFalse(activity.isFinishing());

        // The done page's button asks for nothing and finishes the screen.
        clickPage();
        assertTrue(activity.isFinishing());
    }

    /** A denied Bluetooth request, or a cancelled location request, closes the setup. */
    @Test
    public void denialClosesSetup() {
        activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        // One denial among two answers is enough to close the setup, which stays on page 0.
        answer(clickPage().requestedPermissions, DENIED, GRANTED);
        assertTrue(activity.isFinishing());
        assertEquals(0, page());

        // A new screen is built because the first one is already finishing.
        activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        answer(clickPage().requestedPermissions, GRANTED, GRANTED);
        // Passing no results delivers null data, the cancelled case.
        answer(clickPage().requestedPermissions);
        assertTrue(activity.isFinishing());
        assertEquals(1, page());
    }
}
