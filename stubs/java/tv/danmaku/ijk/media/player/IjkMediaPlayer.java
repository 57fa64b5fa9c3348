/*
 * Stand-in for the ijkplayer media player, with the options and extra calls the player library
 * makes. No decoding, no connection: playback state as in AbstractMediaPlayer. Options and the
 * log level are accepted and ignored; the output runs at FRAME_RATE fps while playing (0
 * otherwise), which is also the target rate once prepared; a current frame is a black one.
 */
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.graphics.Color;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int IJK_LOG_DEFAULT = 1;
    public static final int IJK_LOG_DEBUG = 3;

    public static final int SDL_FCC_RV32 = 0x32335652;

    public static final float FRAME_RATE = 30f;

    private int lastFilterId = 0;

    public static void native_setLogLevel(int level) {
    }

    /**
     * Options are dropped here, unlike ijkplayer, which passes them to the native player.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setLiveDecoding(boolean enable) {
    }

    /**
     * Adds a mirror filter and returns its id for removeFilter.
     */
    public int setMirror() {
        return ++lastFilterId;
    }

    public void removeFilter(int filterId) {
    }

    /**
     * Fills the bitmap with a black frame; false while there is no prepared video.
     */
    public boolean getCurrentFrame(Bitmap bitmap) {
        if (getVideoWidth() == 0) {
            return false;
        }
        bitmap.eraseColor(Color.BLACK);
        return true;
    }

    public float getVideoOutputFramesPerSecond() {
        return isPlaying() ? FRAME_RATE : 0f;
    }

    public float getTargetVideoOutputFramesPerSecond() {
        return getVideoWidth() > 0 ? FRAME_RATE : 0f;
    }
}
