/*
 * Lists the features that can be gated per user; CAMERA is its only value.
 */
package com.calrorex.sensor.featureflag;

public enum Feature {
    CAMERA
}
