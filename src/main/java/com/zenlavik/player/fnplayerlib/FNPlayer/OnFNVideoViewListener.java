package com.zenlavik.player.fnplayerlib.FNPlayer;

/**
 * Playback events from FNVideoView, each naming the view it comes from.
 */
public interface OnFNVideoViewListener {

    void onPlaying(FNVideoView videoView);
    void onPause(FNVideoView videoView);
    void onStop(FNVideoView videoView);
    void onCompletion(FNVideoView videoView);
    void onError(FNVideoView videoView);

    void onBlackView(FNVideoView videoView, boolean showBlackView, float fps);
    void onTimeChange(FNVideoView videoView, long position, long duration);

}
