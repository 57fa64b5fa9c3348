/*
 * Callbacks that the device setup screens report their steps through, ending in finish or abort;
 * getCurrentSensor lets a screen read the sensor held by the implementer.
 */
package com.calrorex.sensor.view.sensor.setup;

import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;

public interface SetupManager {

    void onWelcomeDone();

    void onSensorSelected(String deviceId, String deviceName, DeviceInfo deviceInfo);

    void onClearanceSelected(int clearance);

    void onInstallLocationSelected(InstallLocation location);

    void onInstallInfoDone();

    void onFinishSetup(CalrorexSensor sensor);

    void onAbortSetup();

    CalrorexSensor getCurrentSensor();

}
