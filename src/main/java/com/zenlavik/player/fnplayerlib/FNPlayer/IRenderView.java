package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view FNVideoView renders video into. It lays itself out by the video size, sample aspect
 * ratio, rotation and aspect-ratio mode (FNVideoView.SURFACE_*), and reports its surface through
 * IRenderCallback.
 */
public interface IRenderView {

    View getView();

    /**
     * True when playback must wait until the surface has been resized to the video size.
     */
    boolean shouldWaitForResize();

    /**
     * A width or height of 0 leaves the view at its default size (see RenderMeasure).
     */
    void setVideoSize(int videoWidth, int videoHeight);

    /**
     * Ignored unless both parts are positive.
     */
    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    /**
     * In degrees. Only 90 and 270 swap width and height when measuring, and an implementation may
     * ignore it (SurfaceRenderView).
     */
    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    /**
     * A callback added while the surface exists is told of it at once.
     */
    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    interface ISurfaceHolder {

        /**
         * Hands the current surface to the player, or none while there is no surface.
         */
        void bindToMediaPlayer(IMediaPlayer mp);

        IRenderView getRenderView();
    }

    interface IRenderCallback {

        /**
         * Width and height are 0 when the size is not known yet, as SurfaceRenderView reports on
         * create.
         */
        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        /**
         * TextureRenderView always reports format 0.
         */
        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        /**
         * After this, bindToMediaPlayer hands no surface to the player.
         */
        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
