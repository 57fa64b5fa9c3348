/*
 * Mutable holder for a paired sensor, filled through setters. Its fields feed the registration
 * body and the server paths built by the network controllers.
 */
package com.calrorex.sensor.model;

/**
 * Parking sensor paired with the phone; sensorId is the server's id for it.
 */
public class CalrorexSensor {
    private String deviceId;
    private String deviceName;
    private DeviceInfo deviceInfo;
    private InstallLocation installLocation;
    /**
     * Sent as-is in the registration body; no range is checked, and it stays 0 until set.
     */
    private int clearance;
    /**
     * Null until set from the server's answer; the delete and user-link paths are built from it.
     */
    private String sensorId;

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

    public InstallLocation getInstallLocation() {
        return installLocation;
    }

    public void setInstallLocation(InstallLocation installLocation) {
        this.installLocation = installLocation;
    }

    public int getClearance() {
        return clearance;
    }

    public void setClearance(int clearance) {
        this.clearance = clearance;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }
}
