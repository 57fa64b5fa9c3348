/*
 * Declares the same playback callbacks as OnFNVideoViewListener: state changes, errors, black-view
 * toggles and position updates.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

public interface OnFN360PlayerListener {

  void onPlaying();
  void onPause();
  void onStop();
  void onCompletion();
  void onError();

  void onBlackView(boolean showBlackView, float fps);
  void onTimeChange(long position, long duration);

}
