/*
 * Stand-in for ijkplayer's texture player wrapper: hands every call to the wrapped player
 * (listeners are called back by, and with, the wrapped player). No decoding, no connection.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Forwards each call to the wrapped player; unlike the real TextureMediaPlayer, it keeps no
 * SurfaceTexture, so release and reset free only the wrapped player.
 */
public class TextureMediaPlayer implements IMediaPlayer {
    private final IMediaPlayer backEndMediaPlayer;

    public TextureMediaPlayer(IMediaPlayer backEndMediaPlayer) {
        this.backEndMediaPlayer = backEndMediaPlayer;
    }

    /**
     * The real class passes the display on only while it holds no SurfaceTexture; this stub always
     * passes it on.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        backEndMediaPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        backEndMediaPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        backEndMediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        backEndMediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        backEndMediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        backEndMediaPlayer.setDataSource(mediaDataSource);
    }

    @Override
    public void prepareAsync() {
        backEndMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        backEndMediaPlayer.start();
    }

    @Override
    public void stop() {
        backEndMediaPlayer.stop();
    }

    @Override
    public void pause() {
        backEndMediaPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        backEndMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return backEndMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return backEndMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        return backEndMediaPlayer.getVideoSarNum();
    }

    @Override
    public int getVideoSarDen() {
        return backEndMediaPlayer.getVideoSarDen();
    }

    @Override
    public boolean isPlaying() {
        return backEndMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        backEndMediaPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return backEndMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return backEndMediaPlayer.getDuration();
    }

    @Override
    public void release() {
        backEndMediaPlayer.release();
    }

    @Override
    public void reset() {
        backEndMediaPlayer.reset();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        backEndMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setLogEnabled(boolean enable) {
        backEndMediaPlayer.setLogEnabled(enable);
    }

    /**
     * The real proxy wraps each listener so callbacks receive the proxy; here they receive the
     * wrapped player.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        backEndMediaPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        backEndMediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        backEndMediaPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        backEndMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        backEndMediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        backEndMediaPlayer.setOnInfoListener(listener);
    }
}
