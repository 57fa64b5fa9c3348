/*
 * Hands ijkplayer a SurfaceView's holder as the video surface and sizes the view from the video
 * through RenderMeasure. The holder callback records whether a surface exists, plus its last
 * format and size. Each surface event is passed on to every added render callback, and a callback
 * added later is told the current state at once. The size, sample-aspect and aspect-mode setters
 * store into RenderMeasure and request a layout, so the next onMeasure recomputes the box.
 */
package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Renders into a SurfaceView. The surface follows the view's size, so playback never waits for a
 * resize; a SurfaceView cannot be rotated, so the video rotation is left to the player.
 */
public class SurfaceRenderView extends SurfaceView implements IRenderView {
    private final RenderMeasure renderMeasure = new RenderMeasure();
    private final List<IRenderCallback> renderCallbacks = new ArrayList<IRenderCallback>();

    /**
     * Written only by the holder callbacks; it decides whether a player gets the holder or no
     * display.
     */
    private boolean surfaceExists = false;
    private int surfaceFormat;
    private int surfaceWidth;
    private int surfaceHeight;

    private final ISurfaceHolder surfaceHolder = new ISurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            // A null player is ignored, and while the surface is gone the player gets null instead
            // of the holder.
            if (mp != null) {
                mp.setDisplay(surfaceExists ? getHolder() : null);
            }
        }

        @Override
        public IRenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The size is zeroed until surfaceChanged reports it. A callback added in between
                // gets created with 0 by 0 and no changed call.
                surfaceExists = true;
                surfaceFormat = 0;
                surfaceWidth = 0;
                surfaceHeight = 0;
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceCreated(surfaceHolder, 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceFormat = format;
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceChanged(surfaceHolder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The last size is kept but no longer replayed: addRenderCallback checks
                // surfaceExists first, and the next surfaceCreated zeroes it.
                surfaceExists = false;
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceDestroyed(surfaceHolder);
                }
            }
        });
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
        // A SurfaceView cannot be rotated.
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        renderMeasure.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        renderCallbacks.add(callback);

        // Replays the current state: created with the stored size, then changed only once
        // surfaceChanged has given a size above zero.
        if (surfaceExists) {
            callback.onSurfaceCreated(surfaceHolder, surfaceWidth, surfaceHeight);
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                callback.onSurfaceChanged(surfaceHolder, surfaceFormat, surfaceWidth, surfaceHeight);
            }
        }
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        renderCallbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rotation is never set on this view's RenderMeasure, so it stays 0 and the width and
        // height specs are never swapped.
        renderMeasure.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(renderMeasure.getMeasuredWidth(), renderMeasure.getMeasuredHeight());
    }
}
