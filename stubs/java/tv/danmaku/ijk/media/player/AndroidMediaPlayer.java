/*
 * Stand-in for ijkplayer's player backed by the system MediaPlayer. No decoding, no connection:
 * playback state as in AbstractMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
