package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.view.View;

/**
 * Measures a render view: the video's display aspect (size times sample aspect ratio) fitted to
 * the room the parent gives, as the aspect-ratio mode (FNVideoView.SURFACE_*) says. A rotation
 * of 90 or 270 degrees swaps the room, for a view that is then rotated.
 */
class RenderMeasure {
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    private int videoRotation;
    /**
     * Best fit until setAspectRatio says otherwise.
     */
    private int aspectRatio = FNVideoView.SURFACE_BEST_FIT;

    private int measuredWidth;
    private int measuredHeight;

    void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.videoSarNum = videoSarNum;
        this.videoSarDen = videoSarDen;
    }

    void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    int getMeasuredWidth() {
        return measuredWidth;
    }

    int getMeasuredHeight() {
        return measuredHeight;
    }

    void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is later rotated by 90 or 270 degrees, so its own width ends up vertical on
        // screen. At 180 degrees the room keeps its shape.
        if (videoRotation == 90 || videoRotation == 270) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }

        // With an UNSPECIFIED spec this is the video size; with AT_MOST or EXACTLY it is the spec
        // size.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

        // Without a video size, or without a bound on the room, the view takes the default size.
        if (videoWidth > 0 && videoHeight > 0
                && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            // Example: 720x576 with a sample aspect ratio of 16:15 gives 1.25 * 16 / 15 = 1.333.
            double ar = (double) videoWidth / videoHeight;
            if (videoSarNum > 0 && videoSarDen > 0) {
                ar = ar * videoSarNum / videoSarDen;
            }

            switch (aspectRatio) {
                case FNVideoView.SURFACE_FILL:
                    break;
                case FNVideoView.SURFACE_FIT_HORIZONTAL:
                    // The full width is used, and the height may exceed the room.
                    height = (int) (width / ar);
                    break;
                case FNVideoView.SURFACE_FIT_VERTICAL:
                    width = (int) (height * ar);
                    break;
                case FNVideoView.SURFACE_ORIGINAL:
                    // The video's own pixel size, whatever room the parent gives.
                    width = videoWidth;
                    height = videoHeight;
                    break;
                default:
                    // Any mode not listed above is treated as best fit with the video's own
                    // aspect.
                    if (aspectRatio == FNVideoView.SURFACE_16_9) {
                        ar = 16.0D / 9.0D;
                    } else if (aspectRatio == FNVideoView.SURFACE_4_3) {
                        ar = 4.0D / 3.0D;
                    }
                    // Best fit: the largest box of that aspect inside the room.
                    if ((double) width / height < ar) {
                        height = (int) (width / ar);
                    } else {
                        width = (int) (height * ar);
                    }
                    break;
            }
        }

        measuredWidth = width;
        measuredHeight = height;
    }
}
