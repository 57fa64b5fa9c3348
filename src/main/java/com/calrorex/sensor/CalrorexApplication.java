package com.calrorex.sensor;

import android.app.Application;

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

        AppPreference.init(this);
        NetworkConfig.setBaseUrl(getString(R.string.server_url));

        CalrorexSensorDAO.getInstance().loadAll(this);
        CalrorexTapButtonDAO.getInstance().loadAll(this);
        CalrorexCameraDAO.getInstance().loadAll(this);
        HomeItemsDAO.getInstance().loadAll(this);

        WifiController.getInstance().registerReceiver(this);
    }
}
