/*
 * Mutable holder for a paired tap button. Its fields feed the tap registration body and the server
 * paths built by the network controllers.
 */
package com.calrorex.sensor.model;

/**
 * Tap button paired with the phone; tapId is the server's id for it.
 */
public class CalrorexTapButton {
    private String deviceId;
    private String deviceName;
    private DeviceInfo deviceInfo;
    /**
     * Null until set from the server's id; the delete and user-link paths are built from it.
     */
    private String tapId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getTapId() {
        return tapId;
    }

    public void setTapId(String tapId) {
        this.tapId = tapId;
    }
}
