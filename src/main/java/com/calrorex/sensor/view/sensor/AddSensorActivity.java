/*
 * Runs the add-sensor wizard: a pager of setup pages from the sensor setup SetupFactory, with this
 * activity as their SetupManager. Each time the activity starts, it checks Bluetooth, location,
 * network and runtime permissions in that order and starts BLE scanning once all pass. The pages
 * fill in newSensor step by step (install location, clearance, then the selected device).
 * Selecting a device on page 4 starts the finish page at 5. The finish page hands back the sensor,
 * which is added to CalrorexSensorDAO and saved; aborting disconnects the device and closes the
 * wizard.
 */
package com.calrorex.sensor.view.sensor;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.bluetooth.SensorBluetoothController;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;
import com.calrorex.sensor.utils.BluetoothUtils;
import com.calrorex.sensor.utils.LocationUtils;
import com.calrorex.sensor.utils.PermissionUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.IPermissionRequestable;
import com.calrorex.sensor.view.sensor.setup.FinishFragment;
import com.calrorex.sensor.view.sensor.setup.SetupFactory;
import com.calrorex.sensor.view.sensor.setup.SetupManager;

public class AddSensorActivity extends AppCompatActivity implements SetupManager, ViewPager.OnPageChangeListener, DialogInterface.OnClickListener, IPermissionRequestable {

    private static final String TAG = "AddSensorActivity";

    private ViewPager viewPager;
    private Fragment[] setupFragments;

    /**
     * Draft sensor built across the steps; it is replaced in onFinishSetup and reset in
     * onAbortSetup.
     */
    private CalrorexSensor newSensor = new CalrorexSensor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_sensor);
        // Set here because showing the first page does not fire onPageSelected.
        getSupportActionBar().setTitle(R.string.welcome);

        this.viewPager = findViewById(R.id.view_pager);
        this.setupFragments = SetupFactory.getSetupFragments(this);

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
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back from a settings screen or dialog re-checks the
        // conditions.
        checkPermissions();
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back through the wizard; on page 0 it closes the activity.
        if(viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }

    @Override
    public void checkPermissions() {
        if(!BluetoothUtils.isBluetoothEnabled(getApplicationContext())) {
            BluetoothUtils.showSettingsDialog(this,true, this);
        } else if(!LocationUtils.isLocationEnabled(getApplicationContext())) {
            LocationUtils.showSettingsDialog(this, true, this);
        } else if(!WifiUtils.isConnected(getApplicationContext())) {
            // No click listener is passed here, so this dialog does not reach onClick below.
            WifiUtils.showSettingsDialog(this, true);
        } else if(!PermissionUtils.hasBluetoothPermissions(getApplicationContext())){
            PermissionUtils.requestBluetoothPermissions(this);
        } else if(!PermissionUtils.hasLocationPermission(getApplicationContext())){
            PermissionUtils.requestLocationPermissions(this);
        } else {
            // The block flag is cleared before scanning so the shared scanner accepts the start
            // request.
            BLEScannerController.getInstance().BlockBLEScanning = false;
            BLEScannerController.getInstance().startScan(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS) {
            //Bluetooth
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Bluetooth Permission granted");
                // Re-checking moves on to the next unmet condition; after a Bluetooth grant, the
                // next call requests location permission.
                checkPermissions();
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }

        if (requestCode == PermissionUtils.REQUEST_LOCATION_PERMISSIONS) {
            //Location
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item aborts the setup, so the menu is expected to hold only the abort action.
        onAbortSetup();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWelcomeDone() {
        // Each step callback moves the pager forward by one page.
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onInstallLocationSelected(InstallLocation location) {
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
        newSensor.setInstallLocation(location);
    }

    @Override
    public void onInstallInfoDone() {
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onClearanceSelected(int clearance) {
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
        newSensor.setClearance(clearance);
    }

    @Override
    public void onSensorSelected(String deviceID, String sensorName, DeviceInfo deviceInfo) {
        newSensor.setDeviceId(deviceID);
        newSensor.setDeviceName(sensorName);
        newSensor.setDeviceInfo(deviceInfo);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only while page 4 (sensor selection) is showing. Page 5 is cast to
                // FinishFragment and started before the pager moves onto it. This runs on the UI
                // thread because the callback may come from scanning.
                if(viewPager.getCurrentItem() == 4) {
                    ((FinishFragment) setupFragments[viewPager.getCurrentItem() + 1]).startSetup();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
    }

    @Override
    public void onFinishSetup(CalrorexSensor newSensor) {
        // The finish page's sensor replaces the draft, is added to the DAO and is saved to storage
        // before the wizard closes.
        this.newSensor = newSensor;

        CalrorexSensorDAO.getInstance().addNewSensor(this.newSensor);

        CalrorexSensorDAO.getInstance().saveAll(this);

        finish();
    }

    @Override
    public CalrorexSensor getCurrentSensor() {
        return this.newSensor;
    }

    @Override
    public void onAbortSetup() {
        // The draft is reset after the disconnect, so the disconnect uses the selected device's
        // ID.
        SensorBluetoothController.getInstance().disconnectSensor(newSensor.getDeviceId());
        newSensor = new CalrorexSensor();
        finish();
    }

    @Override
    public void onPageSelected(int position) {
        // Titles follow the settled page; positions 0 to 5 match the order of the setup pages.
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button opens Bluetooth settings; any other button closes the wizard.
        // Returning from settings triggers onStart, which runs checkPermissions again.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            BluetoothUtils.openBluetoothSettings(this);
        } else {
            finish();
        }
    }
}
