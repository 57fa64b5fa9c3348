/*
 * Plain mutable record of what a unit reports about itself; it is nested in both sensors and tap
 * buttons and sent with their registration.
 */
package com.calrorex.sensor.model;

/**
 * What a unit reports about itself over Bluetooth.
 */
public class DeviceInfo {
    private String version;
    private String manufacturer;
    /**
     * No range is checked here; it stays 0 until set.
     */
    private int battery;
    private String address;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufactuer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
