/*
 * Holds the stored details of one camera: the SSID of its Wi-Fi network, its identifiers, its
 * stream URL and the DeviceInfo attached to it. The service matches connected Wi-Fi SSIDs against
 * getSsid to decide when to notify.
 */
package com.calrorex.sensor.model;

public class CalrorexCamera {
    private String ssid;
    private String cameraId;
    private String streamUrl;
    private String deviceId;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private DeviceInfo deviceInfo;

    public String getSsid() {
        // Quotes are stripped on every read, so "\"CAM_01\"" stored as-is is returned as CAM_01;
        // calling this before setSsid throws NullPointerException.
        return ssid.replace("\"", "");
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
