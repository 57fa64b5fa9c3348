/*
 * Builds the setup steps, each wired to the same setup manager, and a default camera that carries
 * a fixed local RTSP stream address. Chaining inside the array works because each setter returns
 * its own fragment.
 */
package com.calrorex.sensor.view.camera.setup;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.model.CalrorexCamera;

public final class SetupFactory {

    private static final String DEFAULT_STREAM_URL = "rtsp://192.168.1.1/live";

    private SetupFactory() {

    }

    public static Fragment[] getSetupFragments(ISetupManager setupManager) {
        // Index 0 is the start step; the rest follow in the listed order: Bluetooth search, Wi-Fi
        // connect, finish.
        Fragment[] fragments = {
                new WelcomeFragment().setSetupManager(setupManager), // <-- start fragment
                new SearchCameraBTFragment().setSetupManager(setupManager),
                new ConnectCameraFragment().setSetupManager(setupManager),
                new FinishFragment().setSetupManager(setupManager)
        };

        return fragments;
    }

    public static CalrorexCamera getDefaultCamera() {
        CalrorexCamera camera = new CalrorexCamera();
        // Only the stream URL is set; every other field keeps CalrorexCamera's own defaults.
        camera.setStreamUrl(DEFAULT_STREAM_URL);

        return camera;
    }
}
