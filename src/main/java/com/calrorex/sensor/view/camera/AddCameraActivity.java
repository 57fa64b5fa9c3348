/*
 * A step-by-step wizard for adding a camera, with its pages supplied by SetupFactory and shown in
 * a ViewPager. The pages call back through the ISetupManager methods. Each callback fills in
 * newCamera and moves the pager one page forward. Bluetooth, location and Wi-Fi must be enabled
 * and permitted before BLE scanning starts. For the Wi-Fi step, onConnectCameraRequested opens the
 * system Wi-Fi settings and sets inWifiRequest. Then onWifiConnected brings the same activity back
 * with an extra, and onNewIntent presses Next on the Wi-Fi page. onFinishSetup adds the camera to
 * CalrorexCameraDAO, saves it and closes the wizard.
 */
package com.calrorex.sensor.view.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.BLEScannerController;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.wifi.WifiController;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexCamera;
import com.calrorex.sensor.utils.BluetoothUtils;
import com.calrorex.sensor.utils.LocationUtils;
import com.calrorex.sensor.utils.PermissionUtils;
import com.calrorex.sensor.utils.WifiUtils;
import com.calrorex.sensor.view.IPermissionRequestable;
import com.calrorex.sensor.view.camera.setup.FinishFragment;
import com.calrorex.sensor.view.camera.setup.ISetupManager;
import com.calrorex.sensor.view.camera.setup.SetupFactory;

public class AddCameraActivity extends AppCompatActivity implements ISetupManager, IPermissionRequestable, WifiController.OnWiFiUpdateListener {
    private static final String TAG = "AddCameraActivity";
    /**
     * Extra written by onWifiConnected and read by onNewIntent, so both sides must use this same
     * key.
     */
    private static final String EXTRA_FINISH_SETUP_KEY = "FINISH_SETUP";
    /**
     * Only the device id is kept across recreation; fields such as the SSID or device info set
     * before it are not saved.
     */
    private static final String STATE_DEVICE_ID_KEY = "DEVICE_ID";
    /**
     * This class does not override onActivityResult, so the return from Wi-Fi settings is driven
     * by the Wi-Fi listener instead of this code.
     */
    private static final int REQUEST_CONNECT_WIFI = 1;


    private ViewPager viewPager;
    /**
     * Stays null until onWelcomeDone or restored state creates it, so onCameraBTSelected and
     * onCameraWifiSelected rely on the welcome page having run first.
     */
    private CalrorexCamera newCamera;
    /**
     * The pager shows these exact instances in this order. Every step callback moves to the
     * current index plus one, so the array order defines the wizard order.
     */
    private Fragment[] setupFragments;
    /**
     * Set only by onConnectCameraRequested and cleared by the first onWifiConnected, so one trip
     * to Wi-Fi settings causes at most one return.
     */
    private boolean inWifiRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);
        getSupportActionBar().setTitle(R.string.welcome);
        viewPager = findViewById(R.id.view_pager);

        setupFragments = SetupFactory.getSetupFragments(this);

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

        // Registered once per instance here and removed in onDestroy, so Wi-Fi events still arrive
        // while the activity is stopped.
        WifiController.getInstance().registerWifiUpdateListener(this);

        // A recreated wizard (e.g. after rotation) keeps the camera begun before it.
        if (savedInstanceState != null) {
            newCamera = SetupFactory.getDefaultCamera();
            newCamera.setDeviceId(savedInstanceState.getString(STATE_DEVICE_ID_KEY));
        }

        if (inWifiRequest) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Worked case: on page 3, the FinishFragment at index 4 starts its setup
                    // first, and then the pager moves to index 4.
                    if (viewPager.getCurrentItem() == 3) {
                        ((FinishFragment) setupFragments[viewPager.getCurrentItem() + 1]).startSetup();
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            });
        }
    }

    @Override
    public void checkPermissions() {
        // Each call handles only the first unmet condition. After a permission grant,
        // onRequestPermissionsResult calls this again, so the chain advances one step per round,
        // and scanning starts only once every check passes.
        if (!BluetoothUtils.isBluetoothEnabled(getApplicationContext())) {
            BluetoothUtils.showSettingsDialog(this, true, this);
        } else if (!LocationUtils.isLocationEnabled(getApplicationContext())) {
            LocationUtils.showSettingsDialog(this, true, this);
        } else if (!WifiUtils.isEnabled(getApplicationContext())) {
            WifiUtils.showSettingsDialog(this, true);
        } else if (!PermissionUtils.hasBluetoothPermissions(getApplicationContext())) {
            PermissionUtils.requestBluetoothPermissions(this);
        } else if (!PermissionUtils.hasLocationPermission(getApplicationContext())) {
            PermissionUtils.requestLocationPermissions(this);
        } else {
            // The block flag is cleared before startScan, so the scan is not held back.
            BLEScannerController.getInstance().BlockBLEScanning = false;
            BLEScannerController.getInstance().startScan(this);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        checkPermissions();

        BLEScannerController.getInstance().BlockBLEScanning = false;
        BLEScannerController.getInstance().startScan(this);

        if (inWifiRequest) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewPager.getCurrentItem() == 3) {
                        ((FinishFragment) setupFragments[viewPager.getCurrentItem() + 1]).startSetup();
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.REQUEST_BLUETOOTH_PERMISSIONS) {
            // Only the first grant result is checked. A denial or an empty result array, as with a
            // cancelled request, closes the wizard.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Bluetooth Permission granted");
                // we rescan
                checkPermissions();
            } else {
                Log.d(TAG, "Bluetooth Permission not granted");
                finish();
            }
        }
        if (requestCode == PermissionUtils.REQUEST_LOCATION_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location Permission granted");
                // we rescan
                checkPermissions();
            } else {
                Log.d(TAG, "Location Permission not granted");
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning stops whenever the wizard is hidden, including during the Wi-Fi settings trip;
        // onStart starts it again on return.
        BLEScannerController.getInstance().stopScan(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is registered in onCreate and kept while stopped, so a network joined in
        // the Wi-Fi settings still brings the wizard back.
        super.onDestroy();
        WifiController.getInstance().unregisterWifiUpdateListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (newCamera != null) {
            outState.putString(STATE_DEVICE_ID_KEY, newCamera.getDeviceId());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Brought back by onWifiConnected: the Wi-Fi step goes on as its Next button does.
        if (intent.getBooleanExtra(EXTRA_FINISH_SETUP_KEY, false) && viewPager.getCurrentItem() == 2) {
            findViewById(R.id.button_next).performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setup, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the wizard, because no item id is checked.
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        onBack();
    }

    public void onBack() {
        // Back steps one page at a time, and only on the first page does it leave the wizard.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }

    @Override
    public void onWelcomeDone() {
        // A fresh default camera replaces any earlier one, so going back to the welcome page and
        // forward again discards earlier choices.
        newCamera = SetupFactory.getDefaultCamera();
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onCameraBTSelected(String deviceId, String name, DeviceInfo deviceInfo) {
        newCamera.setDeviceInfo(deviceInfo);
        newCamera.setDeviceId(deviceId);
        // runOnUiThread runs the page change at once if already on the main thread, and otherwise
        // posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
    }

    @Override
    public void onCameraWifiSelected(String SSID) {
        newCamera.setSsid(SSID);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // next
                int nextPage = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(nextPage);

                //startSetup
                ((FinishFragment) setupFragments[nextPage]).startSetup();
            }
        });
    }

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onConnectCameraRequested() {
        inWifiRequest = true;
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it, so Back
        // does not return to it.
        wifiIntent.setFlags(wifiIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(wifiIntent, REQUEST_CONNECT_WIFI);
    }

    @Override
    public CalrorexCamera getCurrentCamera() {
        return newCamera;
    }

    @Override
    public void onFinishSetup(CalrorexCamera newCamera) {
        this.newCamera = newCamera;
        CalrorexCameraDAO.getInstance().addCamera(this.newCamera);
        // addCamera only adds the camera, and saveAll then persists the whole DAO with this
        // activity as context.
        CalrorexCameraDAO.getInstance().saveAll(this);
        finish();
    }

    @Override
    public void onAbortSetup() {
        // An empty camera replaces the one in progress, and nothing is written through the DAO on
        // this path.
        newCamera = new CalrorexCamera();
        finish();
    }

    @Override
    public void onWifiConnected(String ssid) {
        // Connections made outside a requested Wi-Fi trip are ignored, and clearing the flag first
        // keeps a second connect event from reopening the wizard.
        if (inWifiRequest) {
            inWifiRequest = false;
            // The relaunch runs on the main looper 1000 ms after the connect event, not at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(AddCameraActivity.this, AddCameraActivity.class);
                    // REORDER_TO_FRONT brings back the existing instance rather than creating a
                    // new one, which keeps the pager position and camera state. onNewIntent reads
                    // the extra.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(EXTRA_FINISH_SETUP_KEY, true);
                    startActivity(intent);
                }
            }, 1000);

        }
    }

    @Override
    public void onWifiDisconnected(String ssid) {

    }
}
