/*
 * Callbacks through which the camera setup steps report each step's result to their host and fetch
 * the camera being configured.
 */
package com.calrorex.sensor.view.camera.setup;

import com.calrorex.sensor.model.DeviceInfo;
import com.calrorex.sensor.model.CalrorexCamera;

public interface ISetupManager {

    void onWelcomeDone();

    void onCameraBTSelected(String deviceID, String deviceName, DeviceInfo deviceInfo);

    void onCameraWifiSelected(String wifiSSID);

    CalrorexCamera getCurrentCamera();

    void onConnectCameraRequested();

    void onFinishSetup(CalrorexCamera camera);

    void onAbortSetup();
}
