/*
 * Stand-in for the 360 renderer's barrel distortion settings. Nothing is rendered, so the values
 * are accepted and not kept.
 */
package com.asha.vrlib.model;

public class BarrelDistortionConfig {

    public BarrelDistortionConfig setDefaultEnabled(boolean enabled) {
        return this;
    }

    public BarrelDistortionConfig setScale(float scale) {
        return this;
    }
}
