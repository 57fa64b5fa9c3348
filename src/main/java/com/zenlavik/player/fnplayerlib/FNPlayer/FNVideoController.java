package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.widget.RelativeLayout;

/**
 * A caller's controls, laid over FNVideoView by setVideoController and told of playback.
 */
public interface FNVideoController {

    /**
     * The view FNVideoView adds over the video.
     */
    RelativeLayout createControllerView(FNVideoView videoView);

    void setVideoPath(String path);

    void onPlaying();

    void onPause();

    /**
     * Also sent on completion and on errors.
     */
    void onStop();

    void onTimeChange(long position, long duration);
}
