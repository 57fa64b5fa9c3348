package com.calrorex.sensor.utils;

import com.calrorex.sensor.model.SensorInfo;

/**
 * Parses the sensor's distance characteristic.
 */
public final class SensorUtils {

    private SensorUtils() {

    }

    /**
     * Byte 0 is the left distance and byte 1 the right, both unsigned; a missing byte leaves its
     * distance at 0. The parking flag is taken from the caller.
     */
    public static SensorInfo getSensorInfo(byte[] value, boolean isParking) {
        SensorInfo info = new SensorInfo();
        if (value != null && value.length > 0) {
            // Java bytes are signed; the mask gives 0..255, so byte -56 becomes distance 200.
            info.setDistanceLeft(value[0] & 0xff);
        }
        if (value != null && value.length > 1) {
            info.setDistanceRight(value[1] & 0xff);
        }
        info.setParking(isParking);
        return info;
    }
}
