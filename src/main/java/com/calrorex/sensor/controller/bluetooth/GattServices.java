/*
 * Holds the UUIDs and command values used to talk to the devices over GATT. These cover device
 * information, battery, sensor, button and camera services, their characteristics and descriptors,
 * and text commands written into characteristics. The class only carries constants and cannot be
 * instantiated. Several constants share values, so different names can resolve to the same
 * attribute on a device.
 */
package com.calrorex.sensor.controller.bluetooth;

import java.util.UUID;

/**
 * Defines GATT services to use in Calrorex Devices
 */
public final class GattServices {
    /**
     * The private constructor keeps this a pure holder of static constants.
     */
    private GattServices() {}

    // Information about the specific device connected
    public static final UUID DEVICE_SERVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_VERSION = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");

    // Information about the current device battery
    public static final UUID DEVICE_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    // Sensor distance and parking state
    public static final UUID DEVICE_SERVICE_SENSOR = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_DISTANCE = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_IS_PARKING = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_DESCRIPTOR_PARKING = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // Special button services and commands
    public static final UUID DEVICE_BUTTON_SERVICE = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_CHARACTER_TAP = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_BUTTON_CHARACTERISTIC = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_BUTTON_DESCRIPTOR_TAP = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String DEVICE_COMMAND_TAP_ONE = "AT+ONEPRESS";
    public static final String DEVICE_COMMAND_TAP_TWO = "AT+TWOPRESS";
    public static final String DEVICE_COMMAND_TAP_LONG = "AT+LONGPRESS";

    /**
     * SensorBluetoothController.setIsParkingForSensor writes these as strings into the parking
     * characteristic of the sensor service. START is sent when parking is true and STOP when it is
     * false.
     */
    public static final String DEVICE_COMMAND_SENSOR_START = "AT+START";
    public static final String DEVICE_COMMAND_SENSOR_STOP = "AT+STOP";



    /**
     * Device camera service
     * Characters:
     *
     * CAMERA_ON (Tx)
     * IS_CAMERA_ON (Rx)
     */

    public static final UUID DEVICE_CAMERA_SERVICE = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID DEVICE_CHARACTER_CAMERA_ON_TX = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID DEVICE_CHARACTER_IS_CAMERA_ON_RX = UUID.fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final byte[] DEVICE_COMMAND_WAKE_CAMERA = new byte[0];

}
