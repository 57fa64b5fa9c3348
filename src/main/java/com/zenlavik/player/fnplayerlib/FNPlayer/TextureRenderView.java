/*
 * Hands ijkplayer a Surface built over a TextureView's texture, and sizes and rotates the view
 * from the video through RenderMeasure. The texture listener creates the Surface when the texture
 * is available, reports every size change, and releases the Surface when the texture goes. Each
 * event is passed on to every added render callback, and a callback added later is told the
 * current state at once. Every layout setter stores into RenderMeasure and requests a layout, so
 * onMeasure recomputes the box.
 */
package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Renders into a TextureView, which is rotated with the video. Its surface is reported as created
 * and changed once the texture is available, so playback never waits for a resize.
 */
public class TextureRenderView extends TextureView implements IRenderView {
    private final RenderMeasure renderMeasure = new RenderMeasure();
    private final List<IRenderCallback> renderCallbacks = new ArrayList<IRenderCallback>();

    /**
     * The surface over the available texture; null while there is none.
     */
    private Surface surface;
    /**
     * The last size the texture reported; it is replayed to callbacks added while the surface
     * exists.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private final ISurfaceHolder surfaceHolder = new ISurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                // surface is null while there is no texture, so the player is then given null
                // instead of a surface.
                mp.setSurface(surface);
            }
        }

        @Override
        public IRenderView getRenderView() {
            return TextureRenderView.this;
        }
    };

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : renderCallbacks) {
                    // The texture listener gives no pixel format, so every changed call here
                    // carries 0 for it.
                    callback.onSurfaceCreated(surfaceHolder, width, height);
                    callback.onSurfaceChanged(surfaceHolder, 0, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceChanged(surfaceHolder, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Callbacks are told before the Surface is released, so they can unbind the player
                // while the Surface is still valid.
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceDestroyed(surfaceHolder);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // The texture view releases the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    public ISurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        renderMeasure.setVideoSize(videoWidth, videoHeight);
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        renderMeasure.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        renderMeasure.setVideoRotation(degree);
        // RenderMeasure swaps the width and height specs for 90 or 270 degrees, then the view
        // itself is rotated. For example, a 2000 by 1000 video in a 1000 by 2000 room measures
        // 2000 by 1000 at best fit and is shown turned 90 degrees.
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        renderMeasure.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        renderCallbacks.add(callback);

        // Unlike SurfaceRenderView, the changed call is replayed whenever the Surface exists,
        // whatever the stored size.
        if (surface != null) {
            callback.onSurfaceCreated(surfaceHolder, surfaceWidth, surfaceHeight);
            callback.onSurfaceChanged(surfaceHolder, 0, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        renderCallbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        renderMeasure.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(renderMeasure.getMeasuredWidth(), renderMeasure.getMeasuredHeight());
    }
}
