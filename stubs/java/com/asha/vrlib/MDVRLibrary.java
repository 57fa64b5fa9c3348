/*
 * Stand-in for the 360 renderer library: no GL, nothing is rendered. build() at once hands a
 * video library its surface (asVideo callback) and asks a bitmap library's provider for the
 * bitmap (asBitmap, answered through texture(bitmap)). The display, interactive and projection
 * modes are kept as built and as switched; motion is taken as supported, so ifNotSupport is never
 * called, and touches, gestures, pinch, pause and resume change nothing.
 */
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import com.asha.vrlib.model.BarrelDistortionConfig;
import com.asha.vrlib.texture.MD360BitmapTexture;

public class MDVRLibrary {
    public static final int INTERACTIVE_MODE_MOTION = 1;
    public static final int INTERACTIVE_MODE_TOUCH = 2;
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 3;
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int PROJECTION_MODE_SPHERE = 201;
    public static final int PROJECTION_MODE_PLANE_FIT = 207;

    private int displayMode;
    private int interactiveMode;
    private int projectionMode;
    private SurfaceTexture surfaceTexture;

    private MDVRLibrary(Builder builder) {
        displayMode = builder.displayMode;
        interactiveMode = builder.interactiveMode;
        projectionMode = builder.projectionMode;

        if (builder.surfaceReadyCallback != null) {
            surfaceTexture = new SurfaceTexture(0);
            builder.surfaceReadyCallback.onSurfaceReady(new Surface(surfaceTexture));
        }
        if (builder.bitmapProvider != null) {
            builder.bitmapProvider.onProvideBitmap(new MD360BitmapTexture.Callback() {
                @Override
                public void texture(Bitmap bitmap) {
                    // Nothing is uploaded, so the bitmap is not kept.
                }
            });
        }
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public void switchDisplayMode(Activity activity, int mode) {
        displayMode = mode;
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        interactiveMode = mode;
    }

    public void switchProjectionMode(Activity activity, int mode) {
        projectionMode = mode;
    }

    /**
     * The sizes are ignored in this stub, whereas the library uses them to fit its projection to
     * the video's size.
     */
    public void onTextureResize(float width, float height) {
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onDestroy() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IGestureListener {
        void onClick(MotionEvent e);
    }

    /**
     * Starts in the library's defaults: normal display, motion interaction, sphere projection.
     */
    public static class Builder {
        private int displayMode = DISPLAY_MODE_NORMAL;
        private int interactiveMode = INTERACTIVE_MODE_MOTION;
        private int projectionMode = PROJECTION_MODE_SPHERE;
        private IOnSurfaceReadyCallback surfaceReadyCallback;
        private IBitmapProvider bitmapProvider;

        private Builder() {
        }

        public Builder displayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            this.interactiveMode = interactiveMode;
            return this;
        }

        public Builder projectionMode(int projectionMode) {
            this.projectionMode = projectionMode;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public Builder asBitmap(IBitmapProvider bitmapProvider) {
            this.bitmapProvider = bitmapProvider;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            return this;
        }

        public Builder pinchEnabled(boolean enabled) {
            return this;
        }

        public Builder gesture(IGestureListener listener) {
            return this;
        }

        public Builder barrelDistortionConfig(BarrelDistortionConfig config) {
            return this;
        }

        /**
         * The GL view is ignored and no renderer runs, so the surface and bitmap callbacks fire
         * inside build. The library delivers them only once its GL thread has set up the texture.
         */
        public MDVRLibrary build(GLSurfaceView glSurfaceView) {
            return new MDVRLibrary(this);
        }
    }
}
