package com.calrorex.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waiting for the server's answers, which reach the screens from the network thread.
 */
public final class Waits {

    private Waits() {
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 s: the first request of a run
     * loads and instruments classes, slowly on a busy machine.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met within 30 s", condition.getAsBoolean());
    }
}
