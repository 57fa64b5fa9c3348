/*
 * Binds Java to the native panorama library, which the static block loads once when the class is
 * initialized. The methods have no Java body, so their names and signatures must match the native
 * symbols.
 */
package com.zenlavik.fnpanolib;

import android.graphics.Bitmap;

/**
 * JNI functions for panorama operations.
 */
public class PanoramaLibrary {
    static {
        // Throws UnsatisfiedLinkError during class initialization if libpanorama.so is missing for
        // the device.
        System.loadLibrary("panorama");
    }

    /**
     * Native dual fisheye to panorama conversion.
     */
    public static native boolean dualfisheye2panorama(Bitmap leftBitmap, Bitmap rightBitmap,
                                        int outWidth, int outHeight,
                                        int inHalfFOV, int outHalfFOV,
                                        int leftLensCenter, int rightLensCenter, int halfSrcDiameter,
                                        int leftAngle, int rightAngle );

    /**
     * Native fisheye to panorama conversion.
     */
    public static native float[] fisheye2panorama(float yawOffset, float rollOffset,
                                        int halfFOV, int lensOffset, int srcWidth, int srcHeight, int hMirror);

    public native String getMycstring();
}
