/*
 * Runs a three-page wizard for pairing a new tap button. A pager shows the fragments from
 * SetupFactory, and those fragments call back through SetupManager to advance pages, report the
 * chosen device, and finish or abort. Each start re-checks Bluetooth, location, network and the
 * two runtime permissions in that order, stopping at the first one missing to show a dialog or a
 * request. Permission answers call checkPermissions again, so the chain resumes until every check
 * passes and BLE scanning begins. newTapButton holds the device being set up.
 */
package com.calrorex.sensor.view.tapbutton;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.TapButtonBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.utils.BluetoothUtils;
import com.calrorex.sensor.utils.LocationUtils;
import com.calrorex.sensor.utils.PermissionUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.IPermissionRequestable;
import com.calrorex.sensor.view.tapbutton.setup.FinishFragmentTap;
import com.calrorex.sensor.view.tapbutton.setup.SetupFactory;
import com.calrorex.sensor.view.tapbutton.setup.SetupManager;

public class AddTapButtonActivity extends AppCompatActivity implements SetupManager, ViewPager.OnPageChangeListener, DialogInterface.OnClickListener, IPermissionRequestable {

    private static final String TAG = "AddTapButtonActivity";

    private ViewPager viewPager;
    /**
     * Starts empty, is replaced by a new object when a device is selected, and is reset on abort.
     */
    private CalrorexTapButton newTapButton = new CalrorexTapButton();

    /**
     * The array index is the page index: onPageSelected names pages 0 to 2, and
     * onTapButtonSelected casts index 2 to FinishFragmentTap.
     */
    private Fragment setupFragments[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tap_button);

        getSupportActionBar().setTitle(R.string.welcome);
        viewPager = findViewById(R.id.view_pager);

        setupFragments = SetupFactory.getSetupFragments(this);

        // Pages come straight from the factory array, and the page count is its length.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return setupFragments[position];
            }

            @Override
            public int getCount() {
                return setupFragments.length;
            }
        });
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from a settings screen repeats all the checks from
        // the top.
        checkPermissions();
    }

    @Override
    public void checkPermissions() {
        // Order matters here: each failed check opens one prompt and returns, so only one is open
        // at a time, and the next check waits for checkPermissions to run again.
        if (!BluetoothUtils.isBluetoothEnabled(this)) {
            BluetoothUtils.showSettingsDialog(this, true, this);
            return;
        }
        // check if location is active
        if (!LocationUtils.isLocationEnabled(this)) {
            LocationUtils.showSettingsDialog(this, true, this);
            return;
        }

        if (!WifiUtils.isConnected(this)) {
            // No click listener is passed for this dialog, so onClick below does not handle its
            // buttons.
            WifiUtils.showSettingsDialog(this, true);
            return;
        }
        // check if App has bluetooth permissions
        if (!PermissionUtils.hasBluetoothPermissions(this)) {
            PermissionUtils.requestBluetoothPermissions(this);
            return;
        } else if (!PermissionUtils.hasLocationPermission(this)) {
            PermissionUtils.requestLocationPermissions(this);
            return;
        } else {
            // all requirements met, start scanning for tap buttons
            BLEScannerController.getInstance().BlockBLEScanning = false;
            BLEScannerController.getInstance().startScan(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied or cancelled request (empty results) ends setup.
        if (requestCode == PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS) {
            // Only the first result is read, so an empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Bluetooth Permission granted");
                // Calling checkPermissions again moves on to the next unmet requirement; for
                // example, after Bluetooth is granted it goes on to the location permission, or
                // starts scanning.
                checkPermissions();
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }
        if (requestCode == PermissionUtils.REQUEST_LOCATION_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location Permission granted");
                checkPermissions();
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, whatever its id, aborts setup and finishes the activity before the
        // superclass sees it.
        onAbortSetup();
        return super.onOptionsItemSelected(item);
    }

    // Implementation of SetupManager
    @Override
    public void onWelcomeDone() {
        // Moves to the following page; for example, from page 0 to page 1.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onTapButtonSelected(String mac, String name, DeviceInfo deviceInfo) {
        // A fresh object is built for each selection, so a button selected earlier is discarded
        // rather than edited.
        newTapButton = new CalrorexTapButton();
        newTapButton.setDeviceName(name);
        newTapButton.setDeviceId(mac);
        newTapButton.setDeviceInfo(deviceInfo);
        // Pager changes are posted to the UI thread, so this callback may be called from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This acts only while the selection page (index 1) is showing. It starts setup on
                // the finish fragment at index 2 before showing it, so a later selection updates
                // newTapButton but not the page.
                if (viewPager.getCurrentItem() == 1) {
                    ((FinishFragmentTap) setupFragments[viewPager.getCurrentItem() + 1]).startSetup();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
    }

    @Override
    public CalrorexTapButton getCurrentTapButton() {
        return newTapButton;
    }

    @Override
    public void onFinishSetup(CalrorexTapButton tapButton) {
        CalrorexTapButtonDAO.getInstance().addNewTapButton(newTapButton);
        // saveAll writes the DAO's whole list, using the application context because the activity
        // finishes right after.
        CalrorexTapButtonDAO.getInstance().saveAll(getApplicationContext());
        finish();
    }

    @Override
    public void onAbortSetup() {
        TapButtonBluetoothController.getInstance().disconnectTapButton(newTapButton.getDeviceId());
        // The reset comes before finish, so a later getCurrentTapButton returns an empty button,
        // not the aborted one.
        newTapButton = new CalrorexTapButton();
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Titles follow the three page indices; any other position leaves the title as it is.
        switch (position) {
            case 0:
                getSupportActionBar().setTitle(R.string.welcome);
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.select_tap_button);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.finish_setup);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles both dialogs shown with this activity as listener: the positive button opens
        // Bluetooth settings, and any other button ends setup.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BluetoothUtils.openBluetoothSettings(this);
        } else {
            finish();
        }
    }


}
