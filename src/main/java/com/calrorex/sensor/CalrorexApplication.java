package com.calrorex.sensor;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.calrorex.sensor.controller.WiFiScannerController;
import com.calrorex.sensor.controller.dao.CalrorexCameraDAO;
import com.calrorex.sensor.controller.dao.CalrorexSensorDAO;
import com.calrorex.sensor.controller.dao.CalrorexTapButtonDAO;
import com.calrorex.sensor.controller.dao.HomeItemsDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
import com.calrorex.sensor.controller.wifi.WifiController;

/**
 * Runs once per process, before any activity, service or receiver, so the service started at boot
 * finds the stored devices too.
 */
public class CalrorexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first, so anything started below can already read and write AppPreference.
        AppPreference.init(this);
        // The dark mode chosen in the settings, which SettingsFragment stores.
        boolean isDarkMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_dark_mode", true);
        AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // Set before any request can go out, since RestClient resolves every path against this
        // URL.
        NetworkConfig.setBaseUrl(getString(R.string.server_url));

        // Fills the DAO singletons from storage, so the service started at boot has the stored
        // devices and home items.
        CalrorexSensorDAO.getInstance().loadAll(this);
        CalrorexTapButtonDAO.getInstance().loadAll(this);
        CalrorexCameraDAO.getInstance().loadAll(this);
        HomeItemsDAO.getInstance().loadAll(this);

        WifiController.getInstance().registerReceiver(this);
        // Must come before any listener registers, since registerListener uses the application
        // context stored here.
        WiFiScannerController.getInstance().init(this);
    }
}
