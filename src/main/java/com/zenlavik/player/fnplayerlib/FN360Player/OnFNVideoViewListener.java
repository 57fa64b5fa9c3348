/*
 * Receives MediaPlayerWrapper's events: state changes, errors, black-view toggles with sampled
 * fps, and position and duration updates.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

public interface OnFNVideoViewListener {

  void onPlaying();
  void onPause();
  void onStop();
  void onCompletion();
  void onError();

  void onBlackView(boolean showBlackView, float fps);
  void onTimeChange(long position, long duration);

}
