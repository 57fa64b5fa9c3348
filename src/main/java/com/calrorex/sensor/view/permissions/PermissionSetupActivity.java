/*
 * Hosts the permission setup pages from SetupFactory in a ViewPager and acts as their
 * IPermissionSetup. A page button asks this activity to request Bluetooth or location permission;
 * the result handler then moves the pager forward one page when the first result is granted, or
 * closes the activity otherwise. The done page closes the activity through
 * onPermissionSetupFinish. Titles are set from the scroll position as the user drags.
 */
package com.calrorex.sensor.view.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.utils.PermissionUtils;

public class PermissionSetupActivity extends AppCompatActivity implements IPermissionSetup, ViewPager.OnPageChangeListener {

    private static final String TAG = "PermissionSetup";

    private ViewPager viewPager;
    /**
     * Pages in pager order; the adapter reads this array, so it must be set before setAdapter.
     */
    private Fragment[] setupFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_setup);

        this.viewPager = findViewById(R.id.view_pager);
        // Passing this activity wires every page's button to the callbacks below.
        this.setupFragments = SetupFactory.getSetupFragments(this);

        // The adapter serves the prebuilt fragments by index, so positions match the SetupFactory
        // array order.
        this.viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return setupFragments[position];
            }

            @Override
            public int getCount() {
                return setupFragments.length;
            }
        });

        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onBluetoothPermissionsRequested() {
        // The user's answer comes back in onRequestPermissionsResult below.
        PermissionUtils.requestBluetoothPermissions(this);
    }

    @Override
    public void onLocationPermissionsRequest() {
        // The answer is handled in onRequestPermissionsResult, which moves to the next page or
        // closes.
        PermissionUtils.requestLocationPermissions(this);
    }

    @Override
    public void onPermissionSetupFinish() {
        // Closes the setup; no result is set for the caller.
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result of the Bluetooth request closes the activity.
        if (requestCode == PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS) {
            //Bluetooth
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Bluetooth Permission granted");
                // Only grantResults[0] is checked; on a grant the pager moves one page forward,
                // for example from 0, the Bluetooth page, to 1, the location page.
                this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }

        // On a granted location request the pager moves on to the done page.
        if (requestCode == PermissionUtils.REQUEST_LOCATION_PERMISSIONS) {
            //Location
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location Permission granted");
                // For example, the pager moves from 1, the location page, to 2, the done page.
                this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }
    }

    /**
     * Called on every scroll step with the leftmost visible page, so the title follows the drag
     * rather than waiting for a page to settle.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        switch (position){
            case 0:
                getSupportActionBar().setTitle(R.string.welcome);
                break;

            case 1:
                getSupportActionBar().setTitle(R.string.select_install_location);
                break;

            case 2:
                getSupportActionBar().setTitle(R.string.install_location_info);
                break;

            case 3:
                getSupportActionBar().setTitle(R.string.select_clearance);
                break;

            case 4:
                getSupportActionBar().setTitle(R.string.select_calrorex);
                break;

            case 5:
                getSupportActionBar().setTitle(R.string.finish_setup);
                break;

            default: break;
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
