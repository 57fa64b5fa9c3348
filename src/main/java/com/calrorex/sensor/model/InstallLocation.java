/*
 * Names the two sides where a device can be installed: FRONT or BACK.
 */
package com.calrorex.sensor.model;

public enum InstallLocation {
    FRONT, BACK
}
