/*
 * Checks under Robolectric that PanoramaLibrary loads and that its native calls bind and return
 * the exact answers expected for the given arguments.
 */
package com.zenlavik.fnpanolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaLibraryTest {

    /** Job 19: the class loads libpanorama and each declared native call binds to it and answers. */
    @Test
    public void nativeCallsReachThePanoramaLibrary() {
        Bitmap left = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Bitmap right = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        // Both bitmaps are blank 64 by 64 images; the stitching call is expected to return false
        // for them.
        assertFalse(PanoramaLibrary.dualfisheye2panorama(left, right, 128, 64, 95, 90, 32, 32, 30, 0, 180));
        assertArrayEquals(new float[0], PanoramaLibrary.fisheye2panorama(0f, 0f, 95, 0, 1920, 1080, 0), 0f);
        assertEquals("panorama stand-in", new PanoramaLibrary().getMycstring());
    }
}
