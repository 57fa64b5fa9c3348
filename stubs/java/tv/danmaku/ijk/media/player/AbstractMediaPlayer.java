/*
 * Stand-in for the ijkplayer base player: the playback state both stand-in players share.
 * No decoding, no connection. The data source is only recorded. prepareAsync reports, on the
 * main looper, a VIDEO_WIDTH x VIDEO_HEIGHT video with square pixels to the size listener and then
 * prepared to the prepared listener. The first start after that reports
 * MEDIA_INFO_VIDEO_RENDERING_START to the info listener; the position runs with the clock while
 * playing and seekTo moves it. The duration is 0 (unknown, as for a live stream), so playback never
 * completes, and no error, completion or buffering is ever reported. stop, reset and release drop
 * callbacks not yet delivered.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    public static final int VIDEO_WIDTH = 1920;
    public static final int VIDEO_HEIGHT = 1080;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnPreparedListener onPreparedListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnInfoListener onInfoListener;

    private Object dataSource;
    private boolean prepared;
    private boolean playing;
    private boolean renderingStarted;
    private int videoWidth;
    private int videoHeight;
    private long position;
    private long playingSince;

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Nothing is drawn.
    }

    @Override
    public void setSurface(Surface surface) {
        // Nothing is drawn.
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        dataSource = uri;
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        dataSource = uri;
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        dataSource = mediaDataSource;
    }

    @Override
    public void prepareAsync() {
        handler.post(() -> {
            videoWidth = VIDEO_WIDTH;
            videoHeight = VIDEO_HEIGHT;
            prepared = true;
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(this, videoWidth, videoHeight, 1, 1);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        });
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(() -> {
                if (onInfoListener != null) {
                    onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
        }
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
        renderingStarted = false;
        position = 0;
    }

    @Override
    public void reset() {
        stop();
        dataSource = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoSarNum() {
        return videoWidth > 0 ? 1 : 0;
    }

    @Override
    public int getVideoSarDen() {
        return videoWidth > 0 ? 1 : 0;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(long msec) {
        // Takes effect at once, even before prepare, whereas ijkplayer runs a seek asynchronously.
        position = msec;
        playingSince = SystemClock.uptimeMillis();
    }

    @Override
    public long getCurrentPosition() {
        // The position follows the clock, not the stream: it keeps growing while playing though
        // nothing is read, unlike ijkplayer, where it tracks the decoded media.
        return playing ? position + SystemClock.uptimeMillis() - playingSince : position;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * Never called back: playback has no end to complete at.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    /**
     * Never called back: nothing is buffered.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    /**
     * Never called back: nothing is opened that could fail.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
