/*
 * Edits a stored sensor found by the ID passed in EXTRA_SENSOR_ID. The sensor is looked up in
 * CalrorexSensorDAO, and the edit pages from SetupFactory.getEditFragments are shown in a pager
 * with tab dots. The pages reach the sensor through getCurrentSensor. Of the step callbacks, only
 * onClearanceSelected changes anything, by setting the clearance on that sensor. onStop calls
 * saveAll so edits are persisted whenever the activity leaves the screen.
 */
package com.calrorex.sensor.view.sensor;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;
import com.calrorex.sensor.view.sensor.setup.SetupFactory;
import com.calrorex.sensor.view.sensor.setup.SetupManager;
import com.google.android.material.tabs.TabLayout;

public class EditSensorActivity extends AppCompatActivity implements SetupManager, ViewPager.OnPageChangeListener {

    /**
     * Intent extra key that callers must set to the device ID of the sensor to edit.
     */
    public static final String EXTRA_SENSOR_ID = "SENSOR_ID";

    private ViewPager viewPager;
    private Fragment[] setupFragments;

    private CalrorexSensor calrorexSensor;

    private String deviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sensor);

        deviceID = getIntent().getStringExtra(EXTRA_SENSOR_ID);

        calrorexSensor = CalrorexSensorDAO.getInstance().getSensorForDeviceID(deviceID);

        // An unknown ID closes the activity at once; the later code assumes calrorexSensor is
        // non-null.
        if(calrorexSensor == null) {
            Toast.makeText(this, R.string.edit_sensor_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The title shows the sensor's device name, and the up arrow is enabled so
        // onOptionsItemSelected can close the screen.
        getSupportActionBar().setTitle(getCurrentSensor().getDeviceName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.viewPager = findViewById(R.id.view_pager);
        this.setupFragments = SetupFactory.getEditFragments(this);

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

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The second argument keeps the dots in step with the adapter if its content changes.
        tabLayout.setupWithViewPager(viewPager,true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves every stored sensor, not only the edited one, each time the activity stops.
        CalrorexSensorDAO.getInstance().saveAll(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the editor; saving happens in onStop.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWelcomeDone() {

    }

    @Override
    public void onInstallLocationSelected(InstallLocation location) {

    }

    @Override
    public void onInstallInfoDone() {

    }

    @Override
    public void onClearanceSelected(int clearance) {
        // Guards the write, although onCreate already closes the screen when no sensor was found.
        if(getCurrentSensor() != null) {
            getCurrentSensor().setClearance(clearance);
        }
    }

    @Override
    public void onSensorSelected(String deviceID, String sensorName, DeviceInfo newDeviceInfo) {

    }

    @Override
    public void onFinishSetup(CalrorexSensor newSensor) {

    }

    @Override
    public CalrorexSensor getCurrentSensor() {
        // Returns the DAO's sensor for the intent ID, which is null only when onCreate has closed
        // the activity.
        return calrorexSensor;
    }

    @Override
    public void onAbortSetup() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
