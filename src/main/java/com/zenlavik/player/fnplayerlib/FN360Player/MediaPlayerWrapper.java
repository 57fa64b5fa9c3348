/*
 * Wraps one IjkMediaPlayer, tracks its lifecycle in an integer status and reports playback events
 * to a single OnFNVideoViewListener. Callers run init to create and configure the player, set a
 * source with an open method, then call prepare; onPrepared starts playback through start. A
 * main-looper Handler runs two self-rescheduling jobs: message 0 reports position about once per
 * second, and message 1 samples output fps to turn a black view on or off. Pause, stop, completion
 * and onDestroy remove these messages so the jobs stop with playback.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenlavik.player.utils.FNPlayerLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class MediaPlayerWrapper implements IMediaPlayer.OnPreparedListener {

  private String tag = "MediaPlayerWrapper";


  protected IMediaPlayer player;
  /**
   * Status codes as set below: 0 idle or after completion, 1 preparing, 2 prepared, 3 playing, 4
   * paused, 5 stopped, -1 error.
   */
  private int playerStatus = 0;
  /**
   * Read only by configurePlayer, so a later init with a new value has no effect while the
   * existing player is kept.
   */
  private int streamType = 0;
  private String liveOutputUrl = null;

  /**
   * Id returned by the engine when mirroring is enabled, passed back to removeFilter on disable.
   */
  private int mirrorFilterId = 0;

  private IMediaPlayer.OnPreparedListener preparedListener;
  private OnFNVideoViewListener videoViewListener;
  private IMediaPlayer.OnInfoListener infoListener;

  /**
   * Gates both the scheduling of message 1 and the work inside checkVideoFps.
   */
  private boolean dropFrameWithBlackView = false;

  /**
   * The parameters and counters belong to this wrapper, so each player is sampled on its own.
   */
  private int dropFrameThreshold = 3;
  /**
   * A sample at or below this counts as low; with the default 0, only a sample of exactly 0 fps or
   * less counts.
   */
  private int lowFpsLimit = 0;
  /**
   * Delay in milliseconds between fps samples, read again on each reschedule so a new value
   * applies from the next sample.
   */
  private int fpsCheckIntervalMs = 500;
  /**
   * Consecutive low samples; each branch of checkVideoFps resets the counters of the other
   * branches.
   */
  private int lowFpsCount = 0;
  private int matchingFpsCount = 0; // 幀率匹配期望幀率連續計數
  private int mismatchFpsCount = 0; // 幀率非期望繼續計數

  /**
   * Passes every event to infoListener first when one is set; only rendering start reaches the
   * view listener, and every other listed event is just logged.
   */
  private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {

      if (infoListener != null) {
        infoListener.onInfo(iMediaPlayer, what, extra);
      }

      switch (what) {
        case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
          FNPlayerLog.d(tag, "MEDIA_INFO_VIDEO_RENDERING_START: width = " + player.getVideoWidth() + ", height = " + player.getVideoHeight());
          if (videoViewListener != null) {
            videoViewListener.onPlaying();
          }
          break;

        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
          FNPlayerLog.d(tag, "MEDIA_INFO_BUFFERING_START:");
          break;

        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
          FNPlayerLog.d(tag, "MEDIA_INFO_BUFFERING_END:");
          break;

        case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
          FNPlayerLog.d(tag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
          break;

        case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
          FNPlayerLog.d(tag, "MEDIA_INFO_BAD_INTERLEAVING:");
          break;

        case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
          FNPlayerLog.d(tag, "MEDIA_INFO_NOT_SEEKABLE:");
          break;

        case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
          FNPlayerLog.d(tag, "MEDIA_INFO_METADATA_UPDATE:");
          break;

        case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
          FNPlayerLog.d(tag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
          break;

        case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
          FNPlayerLog.d(tag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
          break;

        case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
          FNPlayerLog.d(tag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
          break;

        case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
          FNPlayerLog.d(tag, "MEDIA_INFO_AUDIO_RENDERING_START:");
          break;

        case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
          FNPlayerLog.d(tag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
          break;

      }

      return true;
    }
  };


  /**
   * Status -1 makes isReadyToPlay false and blocks prepare, start and stop until init resets the
   * status to 0.
   */
  private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {

      FNPlayerLog.d(tag, "Error: " + what + "," + extra);
      playerStatus = -1;
      if (videoViewListener != null) {
        FNPlayerLog.d(tag, "onFNVideoViewListener Error: " + what + "," + extra);
        videoViewListener.onError();
      }

      return true;
    }
  } ;

  /**
   * The player is released and nulled here, so another playback needs init to build a new player;
   * status 0 then allows prepare again.
   */
  private IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {

      if (player != null) {
        playbackHandler.removeMessages(0);
        player.stop();
        player.release();
        player = null;
        playerStatus = 0;

        if (dropFrameWithBlackView) {
          playbackHandler.removeMessages(1);
        }

        if (videoViewListener != null) {
          videoViewListener.onCompletion();
        }
      }
    }
  } ;

  /**
   * Runs only inside init right after the player is created, so every option is in place before a
   * source is set or prepare is called.
   */
  private void configurePlayer() {

    if (player instanceof IjkMediaPlayer) {

      IjkMediaPlayer ijkPlayer = (IjkMediaPlayer)player;

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);    //自动播放
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);

      // 10000000 microseconds is a 10-second network timeout.
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000); // 微秒
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200);

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0); //播放前緩衝開關
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);// 降低初始緩衝，提升起播速度

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");  // 降低延遲
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0); // 硬解下遇到分辨率改變是否重啟解碼器
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0); // 定向丟幀
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5); // 動態丟幀（關閉 mediacodec 時有效）

      // A static call, so it is not tied to this player instance.
      IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEFAULT);

      // 串流類型 1 使用 TCP 傳輸 RTSP
      if (streamType == FNVRVideoView.RTSP_MODE_TCP) {
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
      }

      if (liveOutputUrl != null) {
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "live-streaming-output", liveOutputUrl);
      }
    }
  }

  public MediaPlayerWrapper() {}

  /**
   * Resets the status to 0 even when a player already exists, which clears an error state and lets
   * prepare run again.
   */
  public void init(int streamType, String liveOutputUrl) {

    FNPlayerLog.d(tag, "init() ");

    this.streamType = streamType;
    this.liveOutputUrl = liveOutputUrl;
    playerStatus = 0;

    if (player == null) {
      FNPlayerLog.d(tag, "init(): create player ");
      player = new IjkMediaPlayer();
      player.setLogEnabled(true);
      player.setOnPreparedListener(this);
      player.setOnErrorListener(internalErrorListener);
      player.setOnInfoListener(internalInfoListener);
      player.setOnCompletionListener(internalCompletionListener);
      configurePlayer();
    }
  }

  /**
   * Has no effect until init has created a player.
   */
  public void enableHardwareDecoding(boolean enable) {

    if (player != null && player instanceof IjkMediaPlayer) {
      ((IjkMediaPlayer)player).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", enable? 1 : 0);
    }
  }

  public void setOnFNVideoViewListener(OnFNVideoViewListener l) {
    videoViewListener = l;
  }

  public void setPreparedListener(IMediaPlayer.OnPreparedListener l) {
    preparedListener = l;
  }

  public void setMirror(boolean enable) {

    if (player != null) {
      IjkMediaPlayer ijkMediaPlayer = (IjkMediaPlayer)player;

      if (enable) {
        mirrorFilterId = ijkMediaPlayer.setMirror();
      } else {
        ijkMediaPlayer.removeFilter(mirrorFilterId);
      }
    }
  }

  /**
   * Does nothing when init has not created a player.
   */
  public void setCacheSize(int maxBufferSize) {
    if (player != null)
      ((IjkMediaPlayer)player).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", maxBufferSize);
  }

  public void setLiveDecoding(boolean enable) {
    if (player != null) {
      ((IjkMediaPlayer) player).setLiveDecoding(enable);
    }
  }

  public IMediaPlayer getPlayer() {
    return player;
  }

  /**
   * True only for status 2 to 5 while the engine itself reports playing.
   */
  public boolean isPlaying() {
    return isReadyToPlay() && player.isPlaying();
  }

  public void openRemoteFile(Context context, String url) throws IOException {
    player.setDataSource(context, Uri.parse(url));
  }

  public void openRemoteFile(String url) throws IOException {
    player.setDataSource(url);
  }

  /**
   * Reads the whole asset into memory in 8192-byte chunks; on any read error the status becomes -1
   * and the listener gets onError.
   */
  public void openAssetFile(final Context context, final String fileName) {
    try {
      final InputStream assetStream = context.getResources().getAssets().open(fileName);
      // The player reads at any position, so the asset is held in memory and read from there.
      final ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int count; (count = assetStream.read(chunk)) != -1; ) {
        assetBytes.write(chunk, 0, count);
      }
      final byte[] assetData = assetBytes.toByteArray();
      player.setDataSource(new IMediaDataSource() {
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
          // -1 tells the player that the position is past the end.
          if (position >= assetData.length) {
            return -1;
          }
          // Example: a 10000-byte asset read at position 8192 with size 4096 copies min(4096,
          // 1808) = 1808 bytes.
          int count = (int) Math.min(size, assetData.length - position);
          System.arraycopy(assetData, (int) position, buffer, offset, count);
          return count;
        }

        @Override
        public long getSize() {
          return assetData.length;
        }

        @Override
        public void close() {
          try {
            // The stream was already fully read above; this only releases it when the player
            // closes the source.
            assetStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
    } catch (IOException e) {
      e.printStackTrace();
      playerStatus = -1;
      if (videoViewListener != null) {
        videoViewListener.onError();
      }
    }
  }

  /**
   * The argument order differs from the field order: low fps limit, sample threshold, then the
   * interval in milliseconds.
   */
  public void setTcpDropFrameParameters(int lowFPS, int threshold, int samplingInterval) {
    this.dropFrameThreshold = threshold;
    this.lowFpsLimit = lowFPS;
    this.fpsCheckIntervalMs = samplingInterval;
  }

  public void setTcpVideoDropFrameWithBlackView(boolean showBlackView) {
    this.dropFrameWithBlackView = showBlackView;
  }

  /**
   * Returns false when there is no player.
   */
  public boolean getCurrentFrame(Bitmap bitmap) {
    return player != null ? ((IjkMediaPlayer)player).getCurrentFrame(bitmap) : false;
  }

  /**
   * Only a fresh (0) or stopped (5) player is prepared; the status stays 1 until onPrepared.
   */
  public void prepare() {

    if (player == null) {
      return;
    }

    if (playerStatus == 0 || playerStatus == 5) {
      player.prepareAsync();
      playerStatus = 1;
    }
  }

  public void onPause() {
    pause();
  }

  /**
   * Calls start, which starts the engine only from status 2 or 4 but restarts the timer messages
   * in every status.
   */
  public void onResume() {
    start();
  }

  public void onDestroy() {
    // Stopping first sends onStop and clears pending handler messages before the player is
    // released. The fps check is removed here too, since stop leaves it in other states.
    stop();
    playbackHandler.removeMessages(1);

    if (player != null) {
      player.setSurface(null);
      player.release();
    }
    player = null;
  }

  /**
   * Removing before sending keeps a single chain of each message, so repeated calls do not double
   * the tick rate.
   */
  private void start() {

    FNPlayerLog.d(tag, "start():mStatus = " + playerStatus);

    if (player == null) {
      return;
    }

    if (playerStatus == 2 || playerStatus == 4) {
      player.start();
      playerStatus = 3;
    }

    playbackHandler.removeMessages(0);
    playbackHandler.sendEmptyMessage(0);

    if (dropFrameWithBlackView) {
      playbackHandler.removeMessages(1);
      playbackHandler.sendEmptyMessage(1);
    }
  }

  private void pause() {

    FNPlayerLog.d(tag, "pause():mStatus = " + playerStatus);

    if (player == null) {
      return;
    }

    // Requires both the engine and the status to agree on playing.
    if (player.isPlaying() && playerStatus == 3) {
      player.pause();
      playerStatus = 4;

      playbackHandler.removeMessages(0);

      if (dropFrameWithBlackView) {
        playbackHandler.removeMessages(1);
      }

      if (videoViewListener != null) {
        videoViewListener.onPause();
      }
    }
  }

  /**
   * From playing or paused only; the resulting status 5 lets prepare run again.
   */
  public void stop() {
    FNPlayerLog.d(tag, "stop():mStatus = " + playerStatus);

    if (player == null) {
      return;
    }

    if (playerStatus == 3 || playerStatus == 4) {
      player.stop();
      playerStatus = 5;
      playbackHandler.removeMessages(0);
      if (dropFrameWithBlackView) {
        playbackHandler.removeMessages(1);
      }

      if (videoViewListener != null) {
        videoViewListener.onStop();
      }
    }
  }

  /**
   * Ignored until the player is prepared or after an error.
   */
  public void seekTo(long msec) {

    if (isReadyToPlay()) {
      player.seekTo(msec);
    }
  }

  /**
   * True for status 2, 3, 4 and 5.
   */
  private boolean isReadyToPlay() {
    return player != null && playerStatus != -1 && playerStatus != 0 && playerStatus != 1;
  }

  @Override
  public void onPrepared(IMediaPlayer iMediaPlayer) {
    // The status must be 2 before start runs, since start only starts from 2 or 4.
    playerStatus = 2;
    start();
    if (preparedListener != null) {
      preparedListener.onPrepared(iMediaPlayer);
    }
  }

  /**
   * Bound to the main looper, so both jobs and the listener calls they make run on the main
   * thread.
   */
  private Handler playbackHandler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        // When the player is not playing, the chain ends without rescheduling; start restarts it.
        case 0: {
          if (player == null) {
            return;
          }

          if (player.isPlaying()) {

            long position = player.getCurrentPosition();
            long duration = player.getDuration();

            // Example: with duration 60000 ms, a position of 61001 ms reports completion and ends
            // the chain.
            if (duration > 0 && position > duration + 1000) {
              if (videoViewListener != null) {
                videoViewListener.onCompletion();
              }
            } else {
              if (videoViewListener != null) {
                videoViewListener.onTimeChange(position, duration);
              }
              // Aligns the next tick to the next whole second: at position 12340 ms the delay is
              // 660 ms.
              this.sendEmptyMessageDelayed(0, 1000 - (position % 1000));
            }
          }
          break;
        }

        case 1: {
          checkVideoFps();
          // This reschedules every fpsCheckIntervalMs even when checkVideoFps returns early. Only
          // pause, stop, completion and onDestroy remove it.
          this.sendEmptyMessageDelayed(1, fpsCheckIntervalMs);
          break;
        }
      }
    }
  };

  /**
   * Example with threshold 3 and limit 0: three 0-fps samples in a row send onBlackView(true), and
   * the counter resets so it repeats every three low samples. With a 30 fps target, samples in
   * 27.5 to 32.5 clear it after 4 in a row, samples outside that band clear it after 9, and with
   * no target any 4 samples above the limit clear it. The false call repeats on these counts even
   * when no black view was shown.
   */
  private void checkVideoFps() {
    boolean showBlackView = false;

    // A threshold of 0 or less turns sampling off, though message 1 keeps being rescheduled.
    if (player == null || !dropFrameWithBlackView || dropFrameThreshold <= 0) {
      return;
    }

    IjkMediaPlayer ijkPlayer = (IjkMediaPlayer)player;
    float framesPerSecond = ijkPlayer.getVideoOutputFramesPerSecond();
    if (framesPerSecond <= lowFpsLimit) {

      matchingFpsCount = 0;
      mismatchFpsCount = 0;

      if (++lowFpsCount >= dropFrameThreshold) { // 顯示黑屏

        showBlackView = true;
        lowFpsCount = 0;
        if (videoViewListener != null) {
          videoViewListener.onBlackView(showBlackView, framesPerSecond);
        }
      }
    } else {

      // A value of 0 or less takes the branch with no band check below.
      float fpsExpected = ijkPlayer.getTargetVideoOutputFramesPerSecond();

      lowFpsCount = 0;
      if (fpsExpected > 0) {

        if (framesPerSecond >= fpsExpected - 2.5 && framesPerSecond <= fpsExpected + 2.5) { // 幀率匹配期望幀率

          mismatchFpsCount = 0;
          matchingFpsCount++;

          if (matchingFpsCount >= dropFrameThreshold + 1) {

            matchingFpsCount = 0;
            if (videoViewListener != null) {
              videoViewListener.onBlackView(showBlackView, framesPerSecond);
            }
          }
        } else { // 幀率非期望幀率

          matchingFpsCount = 0;
          // With the default threshold 3 this is 9 samples.
          int mismatchCountThreshold = (dropFrameThreshold + 1) + 5;// 延遲5次不顯示

          mismatchFpsCount++;
          if (mismatchFpsCount >= mismatchCountThreshold) {
            mismatchFpsCount = 0;
            if (videoViewListener != null) {
              videoViewListener.onBlackView(showBlackView, framesPerSecond);
            }
          }
        }
      } else {

        matchingFpsCount++;

        if (matchingFpsCount >= dropFrameThreshold + 1) {
          matchingFpsCount = 0;
          if (videoViewListener != null) {
            videoViewListener.onBlackView(showBlackView, framesPerSecond);
          }
        }
      }
    }

    // Logged for every sample that passes the early return.
    Log.w(tag, "checkVideoFps: isBlackView =  " + showBlackView + ", vfps = " + framesPerSecond);
  }
}
