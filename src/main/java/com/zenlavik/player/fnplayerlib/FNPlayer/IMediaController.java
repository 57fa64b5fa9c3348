package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.view.View;

/**
 * Playback controls FNVideoView shows and hides as the player's state changes.
 */
public interface IMediaController {

    /**
     * The view the controls are placed against.
     */
    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void show();

    /**
     * 0 keeps the controls shown until hide.
     */
    void show(int timeout);

    void hide();
}
