/*
 * Hosts a video player inside a frame layout: a container view holds the chosen surface or texture
 * render view, and an optional controller view and black cover view are stacked above it.
 * play(path) builds a URI, then openVideo creates and configures an ijk or Android player, binds
 * it to the render surface if one exists and prepares it asynchronously. The prepared, surface and
 * info callbacks start playback once the player and the surface are both ready. currentState
 * follows the player, targetState records what the caller last asked for, and playState decides
 * which of the onPlaying, onPause, onStop, onCompletion and onError events were already sent to
 * the controller and listener. Two handlers drive the periodic work: one re-sizes the video
 * container, and the main-looper one ticks position updates about once a second and runs the
 * optional frame-rate check that covers a stalled stream with a black view.
 */
package com.zenlavik.player.fnplayerlib.FNPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.player.utils.FNPlayerLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.TextureMediaPlayer;

public class FNVideoView extends FrameLayout {
    /**
     * Render kinds that chooseRenderMode and setRender pick from; RENDER_NONE attaches no render
     * view at all.
     */
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;
    public static final int RENDER_NONE = 0;
    /**
     * Transport for RTSP sources; only RTSP_MODE_TCP adds an option in openVideo, while UDP leaves
     * the player's own default.
     */
    public static final int RTSP_MODE_UDP = 0;
    public static final int RTSP_MODE_TCP = 1;

    /**
     * Layout modes that adjustVideoLayout applies to the video container; SURFACE_ORIGINAL sizes
     * it to the raw video pixels.
     */
    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FILL = 1;
    public static final int SURFACE_FIT_HORIZONTAL = 2;
    public static final int SURFACE_FIT_VERTICAL = 3;
    public static final int SURFACE_16_9 = 4;
    public static final int SURFACE_4_3 = 5;
    public static final int SURFACE_ORIGINAL = 6;

    /**
     * Values of currentState and targetState; isInPlaybackState treats PREPARED, PLAYING, PAUSED
     * and PLAYBACK_COMPLETED as having a player that can be started, paused or queried.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Each view keeps the flag its constructor or setLiveVideo gave it.
     */
    private boolean liveDecoding = false;
    /**
     * Each open in openVideo replaces this with a new player; getInstance returns the most
     * recently opened one.
     */
    private static IjkMediaPlayer sharedPlayer = null;
    /**
     * This view's own player from openVideo, which snapshot, mirror, live decoding and the frame
     * checks act on. Null once stopped or released.
     */
    private IjkMediaPlayer ijkPlayer = null;

    /**
     * Static, so setSurfaceType on any view changes the layout mode that every view reads in
     * adjustVideoLayout.
     */
    private static int surfaceType = SURFACE_BEST_FIT;
    /**
     * Frame-check defaults: a black view after 3 checks at or below 0 fps, with checks 500 ms
     * apart; setTcpDropFrameParameters replaces all three.
     */
    private int dropFrameThreshold = 3;
    private int dropFrameFps = 0;
    private int dropFrameIntervalMs = 500;
    /**
     * The frame-check parameters and counters belong to each view.
     */
    private int blackFrameCount = 0;
    /**
     * Consecutive checks near the target fps and away from it, counted toward removing the black
     * view; each resets the other.
     */
    private int matchingFrameCount = 0;
    private int mismatchFrameCount = 0;

    /**
     * Modes that toggleAspectRatio cycles through for the render view; SURFACE_ORIGINAL is not
     * among them.
     */
    private static final int[] aspectRatioModes = {
            SURFACE_BEST_FIT,
            SURFACE_FILL,
            SURFACE_FIT_HORIZONTAL,
            SURFACE_FIT_VERTICAL,
            SURFACE_16_9,
            SURFACE_4_3
    };

    private Context context;
    private Uri videoUri;
    private String videoPath;
    /**
     * Seek requested before the player could seek; 0 means no pending seek, so a pending seek to
     * the very start is not kept.
     */
    private long pendingSeekPosition;
    private int videoWidth;
    private int videoHeight;
    /**
     * Size reported by onLayout and onSurfaceChanged, compared with the video size when the render
     * view waits for a resize before starting.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean seekBackwardEnabled;
    private boolean seekForwardEnabled;
    private boolean localDataSource;

    /**
     * currentState tracks what the player has reached, targetState what the caller last requested;
     * onPrepared and onSurfaceChanged start playback only when targetState is STATE_PLAYING.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private IRenderView renderView;
    private IRenderView.ISurfaceHolder surfaceHolder = null;
    private IMediaPlayer mediaPlayer = null;
    private IMediaController mediaController;
    private FNVideoController videoController;
    private OnFNVideoViewListener videoViewListener;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    /**
     * Last percentage from the buffering listener, reset to 0 by each openVideo.
     */
    private int bufferPercent;
    /**
     * Headers passed with the URI on API levels above 14; nothing in this class assigns them, so
     * they stay null.
     */
    private Map<String, String> requestHeaders;

    private boolean canPauseEnabled = true;

    private boolean useAndroidPlayer = false;
    /**
     * Options read by openVideo at each open; hardware decoding also sets MediaCodec auto-rotation
     * according to autoRotate.
     */
    private boolean hardwareDecoding = false;
    private boolean autoRotate=true;
    private boolean openSlesEnabled = false;
    private String overlayFormat = "";
    private boolean useTextureMediaPlayer = false;
    /**
     * Render kinds chooseRenderMode may offer; with these defaults only the surface view
     * qualifies.
     */
    private boolean surfaceRenderAllowed = true;
    private boolean textureRenderAllowed = false;
    private boolean noneRenderAllowed = false;
    /**
     * Tracks the last lifecycle event reported, not the player: STATE_PLAYING at start and after a
     * stop, completion or error, STATE_PREPARING once onPlaying was sent, STATE_PREPARED once
     * onPause was sent.
     */
    private int playState = STATE_PLAYING;
    /**
     * Rotation from the info callback, reapplied to every render view that setRenderView installs.
     */
    private int videoRotation;
    /**
     * Set by the surface callbacks; startPlayback sets pendingPlay when it starts while no surface
     * exists, and onSurfaceCreated resumes that start.
     */
    private boolean surfaceCreated = false;
    private boolean pendingPlay = false;
    private int rtspMode = RTSP_MODE_UDP;
    private String rtmpLink = null;
    /**
     * Filter id returned by setMirror(true), kept so setMirror(false) can remove that same filter.
     */
    private int mirrorFilterId = 0;
    /**
     * 0 leaves the player's max-buffer-size option unset.
     */
    private int cacheSize = 0;
    /**
     * Last position from a tick or a seek, used by onSurfaceCreated to restore the position; stop,
     * completion and error clear it.
     */
    private long lastPosition;
    /**
     * Enables the MSG_CHECK_FRAME_RATE loop started with playback.
     */
    private boolean tcpDropFrameWithBlackView = false;
    private FrameLayout videoContainer;
    /**
     * Sample aspect ratio from the size-change callback; applied to a render view only when both
     * parts are positive.
     */
    private int videoSarNum;
    private int videoSarDen;
    /**
     * Last size measured for the container, used to detect size changes in its onMeasure.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private RelativeLayout controllerView;
    private ImageView blackView;

    /**
     * Field initializers, including both handlers and the listeners, run before this body, so
     * initView can already create the render view and its callbacks.
     */
    public FNVideoView(Context context, boolean liveDecoding) {
        super(context);
        this.context = context;
        this.liveDecoding = liveDecoding;
        initView(context);
    }

    /**
     * The layout constructor always starts with live decoding off.
     */
    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.liveDecoding = false;
        initView(context);
    }

    public FNVideoView(Context context, AttributeSet attrs, boolean liveDecoding) {
        super(context, attrs);
        this.context = context;
        this.liveDecoding = liveDecoding;
        initView(context);
    }

    /**
     * Reads size and sample ratio back from the player rather than from the arguments, hands them
     * to the render view and re-lays out the container; a zero width or height only updates the
     * stored fields.
     */
    IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            videoSarNum = mp.getVideoSarNum();
            videoSarDen = mp.getVideoSarDen();
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                }

                videoContainer.requestLayout();
            }
        }
    };

    /**
     * Marks the player prepared, notifies the outer listener with mediaPlayer (the wrapper when a
     * TextureMediaPlayer is used), applies a pending seek, then decides whether to start.
     */
    IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;

            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // The seek goes straight to the player here because currentState is already PREPARED,
            // and seek clears pendingSeekPosition.
            long seekToPosition = pendingSeekPosition;
            if (seekToPosition != 0) {
                seek((int) seekToPosition);
            }
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    //Set Size
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);

                    boolean isValidState = (targetState == STATE_PLAYING);
                    // A render view that waits for a resize lets playback start only once the
                    // surface reports exactly the video size; otherwise onSurfaceChanged starts it
                    // later.
                    boolean hasValidSize = !renderView.shouldWaitForResize() || (surfaceWidth == videoWidth && surfaceHeight == videoHeight);
                    if (hasValidSize) {
                        if (isValidState) {
                            startPlayback();
                            if (mediaController != null) {
                                mediaController.show();
                            }
                        } else if (!isPlaying() &&
                                (seekToPosition != 0 || getCurrentPosition() > 0)) {
                            if (mediaController != null) {
                                mediaController.show(0);
                            }
                        }
                    }
                }
            } else {
                // No video size known yet: start at once if requested, without waiting for any
                // surface size.
                if (targetState == STATE_PLAYING) {
                    startPlayback();
                }
            }
        }
    };

    /**
     * Order matters: the outer listener sees the still-open player, then stopPlayback releases it
     * and sets both states to IDLE, overwriting PLAYBACK_COMPLETED, and handleComplete reports
     * onCompletion.
     */
    private IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (mediaController != null) {
                mediaController.hide();
            }

            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mediaPlayer);
            }

            stopPlayback();

            handleComplete();
        }
    };

    /**
     * Forwards every info event first; rendering start triggers the onPlaying report, and rotation
     * changes are stored for later render views. Returns true whatever the outer listener returns.
     */
    private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, what, extra);
            }

            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    handlePlaying();
                    break;
                }
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    videoRotation = extra;
                    FNPlayerLog.d("FNVideoView", "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null)
                        renderView.setVideoRotation(extra);
                    break;
            }
            return true;
        }
    };

    /**
     * Marks both states as error, hides the controller and lets handleError post onStop and
     * onError before the outer listener runs; the player is not released here.
     */
    private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            FNPlayerLog.d("FNVideoView", "Error: " + what + "," + extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaController != null) {
                mediaController.hide();
            }

            handleError();

            if (onErrorListener != null) {
                if (onErrorListener.onError(mediaPlayer, what, extra)) {
                    return true;
                }
            }
            return true;
        }
    };

    /**
     * Only stores the percentage; getBufferPercentage reads it back.
     */
    private IMediaPlayer.OnBufferingUpdateListener internalBufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercent = percent;
        }
    };

    /**
     * Posts the values to handler so the controller and listener receive onTimeChange on that
     * handler's thread, after the tick that read them.
     */
    private void postTimeChange(final long position, final long duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onTimeChange(position, duration);
                }

                if (videoViewListener != null) {
                    videoViewListener.onTimeChange(FNVideoView.this, position, duration);
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that builds the view. Message 0 comes from onLayout,
     * setSurfaceType and the container's measure check, and re-runs adjustVideoLayout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adjustVideoLayout();
                    break;
            }
        }
    };

    /**
     * Creates a player only when none has been stored yet; after any openVideo it returns the
     * player that open stored, which may belong to any view.
     */
    public static IjkMediaPlayer getInstance() {
        synchronized (FNVideoView.class) {
            if (sharedPlayer == null) {
                sharedPlayer = new IjkMediaPlayer();
                IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
            }
        }
        return sharedPlayer;
    }

    public boolean canPause() {
        return canPauseEnabled;
    }

    public boolean canSeekBackward() {
        return seekBackwardEnabled;
    }

    public boolean canSeekForward() {
        return seekForwardEnabled;
    }

    /**
     * Same path as stop: releases the player if one exists and reports onStop unless a stop was
     * already reported.
     */
    public void destroy() {
        FNPlayerLog.d("FNVideoView", "destroy():  mCurrentState = " + currentState);

        if (mediaPlayer != null)
            stopPlayback();

        handleStop();
    }

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Last buffering percentage while a player exists, 0 otherwise.
     */
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    /**
     * Casts the player's long position to int; 0 while idle, preparing or in error.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * -1 marks an unknown duration outside the playback states.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    public FNVideoController getVideoController() {
        return videoController;
    }

    /**
     * Index into aspectRatioModes and the mode it selects; toggleAspectRatio advances both
     * together.
     */
    private int aspectIndex = 0;
    private int aspectRatioMode = aspectRatioModes[0];
    /**
     * Render kinds allowed by the flags, in the order surface, texture, none; renderOptionIndex
     * stays 0, so the first allowed kind is used.
     */
    private List<Integer> renderOptions = new ArrayList<Integer>();
    private int renderOptionIndex = 0;
    private int currentRenderMode = 0;


    /**
     * Builds the container that re-runs the layout when its measured size changes, installs the
     * render view in it, resets sizes and states and adds it to this view; it also returns the
     * container.
     */
    public View initView(Context context) {
        FNPlayerLog.d("FNVideoView", "initView() ");
        this.context = context;

        videoContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();

                // A changed size is acted on only if it is still the measured size when the posted
                // check runs, so a burst of measure passes with different sizes ends in a layout
                // at the settled size.
                if (lastMeasuredWidth != measuredWidth || lastMeasuredHeight != measuredHeight) {
                    lastMeasuredWidth = measuredWidth;
                    lastMeasuredHeight = measuredHeight;

                    post(new Runnable() {
                        @Override
                        public void run() {
                            int measuredWidth = getMeasuredWidth();
                            int measuredHeight = getMeasuredHeight();

                            if (lastMeasuredWidth == measuredWidth && lastMeasuredHeight == measuredHeight)
                                handler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        };
        chooseRenderMode(videoContainer);

        videoWidth = videoHeight = 0;
        videoContainer.setFocusable(true);
        videoContainer.setFocusableInTouchMode(true);
        videoContainer.requestFocus();

        currentState = STATE_IDLE;
        targetState = STATE_IDLE;

        // Black shows around the container wherever the fitted video leaves this view uncovered.
        setBackgroundColor(getResources().getColor(android.R.color.black));
        addView(videoContainer);

        return videoContainer;
    }

    /**
     * Texture rendering needs API 14 or higher; an empty list falls back to the surface view, so a
     * render view always exists unless RENDER_NONE is the only allowed kind.
     */
    private void chooseRenderMode(FrameLayout videoContainer) {
        renderOptions.clear();

        if (surfaceRenderAllowed) {
            renderOptions.add(RENDER_SURFACE_VIEW);
        }

        if (textureRenderAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            renderOptions.add(RENDER_TEXTURE_VIEW);
        }

        if (noneRenderAllowed) {
            renderOptions.add(RENDER_NONE);
        }

        if (renderOptions.isEmpty()) {
            renderOptions.add(RENDER_SURFACE_VIEW);
        }

        currentRenderMode = renderOptions.get(renderOptionIndex);

        setRender(currentRenderMode, videoContainer);

    }

    public boolean isLocalDataSource() {
        return localDataSource;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Records this view's new size as the surface size and schedules adjustVideoLayout; unchanged
     * layouts do nothing.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        FNPlayerLog.d("FNVideoView", " left = " + l + ", top = " + t + ", right = " + r + ", bottom = " + b);

        if (changed) {
            this.surfaceWidth = r - l;
            this.surfaceHeight = b - t;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * With live decoding the player is stopped and released instead of paused. stop() runs
     * handleStop first, setting playState to STATE_PLAYING, so the later handlePause sends no
     * onPause and the listener sees only onStop.
     */
    public void pause() {
        FNPlayerLog.d("FNVideoView", "pause(): mCurrentState = " + currentState + ", CurPosition = " + (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0));

        if (mediaPlayer == null) {
            return;
        }

        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                if (liveDecoding) {
                    stop();
                } else {
                    mediaPlayer.pause();
                    currentState = STATE_PAUSED;
                }

                // Stops the second ticks so no time updates arrive while paused.
                playbackHandler.removeMessages(MSG_TIME_CHANGE);

                if (tcpDropFrameWithBlackView)
                    playbackHandler.removeMessages(MSG_CHECK_FRAME_RATE);
            }
        }
        // targetState becomes PAUSED even if nothing was playing, so a later prepare or surface
        // change does not auto-start.
        targetState = STATE_PAUSED;
        handlePause();

    }

    /**
     * Resumes an opened player, or reopens the stored path when the player is idle, preparing, in
     * error or released; then restarts the tick and, if enabled, the frame check from now.
     */
    public void play() {
        FNPlayerLog.d("FNVideoView", "play():  path = " + videoPath + ", mCurrentState = " + currentState);

        if (videoPath == null) {
            return;
        }

        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            // Re-applies the live flag to the ijk player after each resume.
            setLiveVideo(liveDecoding);
        } else {
            play(videoPath);
        }
        targetState = STATE_PLAYING;
        playbackHandler.removeMessages(MSG_TIME_CHANGE);
        playbackHandler.sendEmptyMessage(MSG_TIME_CHANGE);

        if (tcpDropFrameWithBlackView) {
            playbackHandler.removeMessages(MSG_CHECK_FRAME_RATE);
            playbackHandler.sendEmptyMessage(MSG_CHECK_FRAME_RATE);
        }
    }

    /**
     * A path naming an existing file becomes a file URI; anything else, such as a network address,
     * is parsed as given.
     */
    public void play(String path) {
        FNPlayerLog.d("FNVideoView", "play(path):  path = " + path);
        if (path == null)
            return;

        this.videoPath = path;

        File file = new File(path);
        localDataSource = file.exists();

        this.videoUri = Uri.parse(localDataSource ? Uri.fromFile(file).toString() : path);
        openVideo();

        // Right after openVideo the player is still preparing. This call only sets targetState
        // and starts the ticks; onPrepared or onSurfaceChanged does the actual start.
        startPlayback();
    }

    /**
     * Resets and releases the player without touching the tick handler; with false the requested
     * targetState survives, which openVideo relies on so a pending play still starts after
     * reopening.
     */
    public void release(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            ijkPlayer = null;
            currentState = STATE_IDLE;
            if (cleartargetstate) {
                targetState = STATE_IDLE;
            }
            // Audio focus taken in openVideo is given back only when a player existed.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Detaches the surface but keeps the player and its state; onSurfaceDestroyed uses this.
     */
    public void releaseWithoutStop() {
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }

    /**
     * Drops the controller and its view; later events go only to the listener.
     */
    public void removeVideoController() {
        videoController = null;
        removeView(controllerView);
        controllerView = null;
    }

    /**
     * Seeks at once in a playback state and records lastPosition; otherwise stores the position
     * for onPrepared or onSurfaceChanged to apply.
     */
    public void seek(long msec) {
        FNPlayerLog.d("FNVideoView", "seek(): milliSecond = " + msec);

        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            pendingSeekPosition = 0;
            lastPosition = msec;
        } else {
            pendingSeekPosition = msec;
        }
    }

    /**
     * Same rules as seek: immediate in a playback state, pending otherwise.
     */
    public void seekTo(long milliSecond) {
        FNPlayerLog.d("FNVideoView", "seekTo(): milliSecond = " + milliSecond);

        if (isInPlaybackState()) {
            mediaPlayer.seekTo(milliSecond);
            pendingSeekPosition = 0;
            lastPosition = milliSecond;
        } else {
            pendingSeekPosition = milliSecond;
        }
    }

    /**
     * Mutes the STREAM_MUSIC stream through AudioManager rather than the player volume, so the
     * mute applies to that whole stream, not just this view.
     */
    public void setAudioMute(boolean audioMute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioMute) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    /**
     * Kept and applied by each open in openVideo, like the other player options.
     */
    public void setCacheSize(int bytes) {
        this.cacheSize = bytes;
    }

    /**
     * Takes effect at the next openVideo, not on the current player.
     */
    public void setHardwareDecoding(boolean hardwareDecoding) {
        this.hardwareDecoding = hardwareDecoding;
    }

    /**
     * Stored for the next open and applied now to the current ijk player; an Android player gets
     * nothing.
     */
    public void setLiveVideo(boolean liveVideo) {
        liveDecoding = liveVideo;

        if (ijkPlayer != null) {
            ijkPlayer.setLiveDecoding(liveVideo);
        }
    }

    /**
     * Ignored without an ijk player; false removes the filter whose id the last true call stored.
     */
    public void setMirror(boolean flip) {
        if (ijkPlayer != null) {
            if (flip) {
                mirrorFilterId = ijkPlayer.setMirror();
            } else {
                ijkPlayer.removeFilter(mirrorFilterId);
            }
        }
    }

    public void setOnFNVideoViewListener(OnFNVideoViewListener listener) {
        videoViewListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * Builds a render view for the given kind and hands it to setRenderView; RENDER_NONE removes
     * the current view without a replacement.
     */
    public void setRender(int render, FrameLayout videoContainer) {
        IRenderView renderView;
        switch (render) {
            case RENDER_NONE:
                renderView = null;
                break;
            case RENDER_SURFACE_VIEW: {
                renderView = new SurfaceRenderView(context);
                break;
            }
            case RENDER_TEXTURE_VIEW: {
                TextureRenderView textureRenderView = new TextureRenderView(context);
                renderView = textureRenderView;

                // A texture view created while a player exists is bound and sized right away from
                // the player's current video size and sample ratio.
                if (mediaPlayer != null) {
                    textureRenderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                    textureRenderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    textureRenderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    textureRenderView.setAspectRatio(aspectRatioMode);
                }
                break;
            }
            // An unknown kind is logged and the current render view is kept.
            default:
                FNPlayerLog.e("FNVideoView", String.format(Locale.getDefault(), "invalid render %d\n", render));
                return;
        }

        setRenderView(renderView, videoContainer);
    }

    /**
     * First unbinds the player from the old view and removes that view and its callback, so later
     * callbacks from it fail the match check. The new view gets the stored aspect mode, size,
     * sample ratio and rotation, centred at wrap content; its surface callbacks then bind the
     * player.
     */
    public void setRenderView(IRenderView renderView, FrameLayout videoContainer) {
        if (this.renderView != null) {
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);

            View renderUIView = this.renderView.getView();
            this.renderView.removeRenderCallback(renderCallback);
            this.renderView = null;
            videoContainer.removeView(renderUIView);
        }

        if (renderView == null) {
            return;
        }

        this.renderView = renderView;
        renderView.setAspectRatio(aspectRatioMode);

        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }

        if (videoSarNum > 0 && videoSarDen > 0) {
            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }

        View renderUIView = this.renderView.getView();

        FrameLayout.LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(layoutParams);
        videoContainer.addView(renderUIView);
        this.renderView.addRenderCallback(renderCallback);

        this.renderView.setVideoRotation(videoRotation);
    }

    /**
     * Read at the next ijk open as the live-streaming-output option.
     */
    public void setRtmpLink(String link) {
        this.rtmpLink = link;
    }

    public void setRtspMode(int mode) {
        this.rtspMode = mode;
    }

    /**
     * Changes the static layout mode shared by all views and re-runs adjustVideoLayout.
     */
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
        handler.sendEmptyMessage(0);
    }

    /**
     * lowFps is the fps floor counted as a drop, threshold the number of checks, and intervalMs
     * the interval between checks.
     */
    public void setTcpDropFrameParameters(int lowFps, int threshold, int intervalMs) {
        this.dropFrameThreshold = threshold;
        this.dropFrameFps = lowFps;
        this.dropFrameIntervalMs = intervalMs;
    }

    public void setTcpVideoDropFrameWithBlackView(boolean showBlackView) {
        this.tcpDropFrameWithBlackView = showBlackView;
    }

    /**
     * Lets the controller build its view against this video view, gives it the current path and
     * adds the view last so it draws above the container.
     */
    public void setVideoController(FNVideoController controller) {
        videoController = controller;

        controllerView = videoController.createControllerView(this);

        if (videoPath != null) {
            videoController.setVideoPath(videoPath);
        }

        addView(controllerView);
    }

    /**
     * Only stores the path and resets lastPosition; returns false for null or while playing.
     * Nothing opens until play or start.
     */
    public boolean setVideoPath(String path) {
        if (path != null) {
            if (!isPlaying()) {
                lastPosition = 0;
                videoPath = path;

                if (videoController != null)
                    videoController.setVideoPath(videoPath);

                return true;
            }
        }
        return false;
    }

    /**
     * Unlike play(), does nothing when no player exists, so it resumes or reopens only after an
     * openVideo.
     */
    public void start() {
        FNPlayerLog.d("FNVideoView", "start(): mCurrentState = " + currentState);

        if (mediaPlayer == null) {
            return;
        }

        if (isInPlaybackState()) {
            mediaPlayer.start();

            currentState = STATE_PLAYING;
            setLiveVideo(liveDecoding);
        } else {
            play(videoPath);
        }
        targetState = STATE_PLAYING;
        playbackHandler.removeMessages(MSG_TIME_CHANGE);
        playbackHandler.sendEmptyMessage(MSG_TIME_CHANGE);

        if (tcpDropFrameWithBlackView) {
            playbackHandler.removeMessages(MSG_CHECK_FRAME_RATE);
            playbackHandler.sendEmptyMessage(MSG_CHECK_FRAME_RATE);
        }
    }

    /**
     * Releases the player if any, then reports onStop once.
     */
    public void stop() {
        FNPlayerLog.d("FNVideoView", "stop():  mCurrentState = " + currentState);

        if (mediaPlayer != null) {
            stopPlayback();
        }

        handleStop();
    }

    /**
     * Cancels the tick and frame check, stops and releases the player, returns audio focus and
     * sets both states to IDLE; without a player it does nothing.
     */
    public void stopPlayback() {
        FNPlayerLog.d("FNVideoView", "stopPlayback()");

        if (mediaPlayer != null) {
            playbackHandler.removeMessages(MSG_TIME_CHANGE);

            if (tcpDropFrameWithBlackView)
                playbackHandler.removeMessages(MSG_CHECK_FRAME_RATE);

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            ijkPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Copies the current frame into an ARGB bitmap sized to the video and compresses it as JPEG at
     * quality 100. Returns an empty array, never null, when there is no ijk player, no video size
     * or the frame copy fails.
     */
    public byte[] takeSnapshot() {
        byte[] result = null;
        if (ijkPlayer != null) {
            if (mediaPlayer != null) {
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();

                if (videoWidth > 0 && videoHeight > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);

                    boolean success = ijkPlayer.getCurrentFrame(bitmap);

                    if (success) {
                        ByteArrayOutputStream jpgData = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpgData);

                        result = jpgData.toByteArray();
                    }
                }

                return (result == null) ? new byte[0] : result;
            }
        }

        return new byte[0];
    }

    /**
     * Steps to the next mode, wrapping: from index 5 (SURFACE_4_3) it goes to 0
     * (SURFACE_BEST_FIT). The mode is kept even without a render view, and setRenderView applies
     * it later.
     */
    public int toggleAspectRatio() {
        aspectIndex++;
        aspectIndex %= aspectRatioModes.length;
        aspectRatioMode = aspectRatioModes[aspectIndex];

        if (renderView != null)
            renderView.setAspectRatio(aspectRatioMode);

        return aspectRatioMode;
    }

    /**
     * Releases any previous player while keeping targetState, takes audio focus, builds and
     * configures a new player, attaches the listeners and data source, binds an existing surface
     * and starts async preparation.
     */
    private void openVideo() {
        FNPlayerLog.d("FNVideoView", "openVideo():  mCurrentState = " + currentState + ",  path = " + videoUri);

        if (videoUri == null)
            return;

        release(false);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            // The Android player gets none of the ijk options and leaves ijkPlayer null, so
            // snapshot, mirror, live decoding and the frame check do nothing with it.
            if (useAndroidPlayer) {
                mediaPlayer = new AndroidMediaPlayer();
            } else {
                if (videoUri != null) {
                    // A fresh player replaces the shared one at each open, so getInstance
                    // afterwards returns this view's player.
                    sharedPlayer = new IjkMediaPlayer();
                    IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);

                    if (hardwareDecoding) {
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                        if(autoRotate)
                            sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
                        else
                            sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
                    } else {
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
                    }

                    if (openSlesEnabled)
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
                    else
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);

                    if (TextUtils.isEmpty(overlayFormat))
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
                    else
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat);

                    // Fixed demuxer, codec and player options set on every ijk open, before the
                    // configurable ones below.
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 5);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");

                    if (rtspMode == RTSP_MODE_TCP) {
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
                    }

                    if (rtmpLink != null) {
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "live-streaming-output", rtmpLink);
                    }

                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
                    // The buffer limit is set only for a positive cache size.
                    if (cacheSize > 0)
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", cacheSize);
                }

                sharedPlayer.setLiveDecoding(liveDecoding);
                ijkPlayer = sharedPlayer;
                // mediaPlayer aliases this player unless it is wrapped in a TextureMediaPlayer
                // below.
                mediaPlayer = ijkPlayer;
            }

            if (useTextureMediaPlayer) {
                mediaPlayer = new TextureMediaPlayer(mediaPlayer);
            }

            // Listeners go on mediaPlayer, the wrapper when one is used, so callbacks that pass on
            // the player pass the wrapper.
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            bufferPercent = 0;
            // Above API 14 the URI goes with the context and request headers, older releases get
            // the URI string. An IOException reports onError and returns before prepareAsync, so
            // currentState never reaches PREPARING.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    mediaPlayer.setDataSource(context, videoUri, requestHeaders);
                } catch (IOException ex) {
                    ex.printStackTrace();

                    if (videoViewListener != null) {
                        videoViewListener.onError(this);
                    }

                    return;
                }
            } else {
                try {
                    mediaPlayer.setDataSource(videoUri.toString());
                } catch (IOException ex) {
                    ex.printStackTrace();

                    if (videoViewListener != null) {
                        videoViewListener.onError(this);
                    }

                    return;
                }
            }

            // An existing surface is bound now; otherwise onSurfaceCreated binds it later.
            if (surfaceHolder != null) {
                bindDisplay(mediaPlayer, surfaceHolder);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation finishes in internalPreparedListener, which moves currentState on to
            // PREPARED.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
            updateMediaController();
        } catch (IllegalArgumentException ex) {
            Log.w("FNVideoView", "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Anchors the controller to the container and enables it only in a playback state.
     */
    private void updateMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setAnchorView(videoContainer);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Starts the player only in a playback state; before that it just sets targetState to PLAYING,
     * so onPrepared or onSurfaceChanged starts it. Without a surface pendingPlay is set for
     * onSurfaceCreated. The tick and frame check restart whenever a player and path exist.
     */
    private void startPlayback() {
        FNPlayerLog.d("FNVideoView", "playVideo():  path = " + videoPath + ", mCurrentState = " + currentState);
        if (mediaPlayer != null && videoPath != null) {
            if (isInPlaybackState()) {
                mediaPlayer.start();

                if (surfaceCreated) {
                    pendingPlay = false;
                    mediaPlayer.start();
                } else
                    pendingPlay = true;

                currentState = STATE_PLAYING;
                setLiveVideo(liveDecoding);
            }
            targetState = STATE_PLAYING;
            playbackHandler.removeMessages(MSG_TIME_CHANGE);
            playbackHandler.sendEmptyMessage(MSG_TIME_CHANGE);

            if (tcpDropFrameWithBlackView) {
                playbackHandler.removeMessages(MSG_CHECK_FRAME_RATE);
                playbackHandler.sendEmptyMessage(MSG_CHECK_FRAME_RATE);
            }
        }
    }

    /**
     * Marks onPlaying as sent before posting the callbacks; the tick reads this to switch from
     * reporting onPlaying to reporting time.
     */
    private void handlePlaying() {
        playState = STATE_PREPARING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onPlaying();
                }

                if (videoViewListener != null) {
                    videoViewListener.onPlaying(FNVideoView.this);
                }
            }
        });

        FNPlayerLog.d("FNVideoView", "onPlaying():  mCurrentState = " + currentState);
    }

    private void handlePause() {
        // Sends onPause only once after onPlaying was reported.
        if (playState == STATE_IDLE || playState == STATE_PREPARING) {
            playState = STATE_PREPARED;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onPause();
                    }

                    if (videoViewListener != null) {
                        videoViewListener.onPause(FNVideoView.this);
                    }
                }
            });
        }

        FNPlayerLog.d("FNVideoView", "onPause():  mCurrentState = " + currentState);
    }

    /**
     * Sends onStop only if an event was reported since the last stop, and clears lastPosition so a
     * recreated surface does not seek back.
     */
    private void handleStop() {
        if (playState != STATE_PLAYING) {
            playState = STATE_PLAYING;
            lastPosition = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onStop();
                    }

                    if (videoViewListener != null) {
                        videoViewListener.onStop(FNVideoView.this);
                    }
                }
            });
        }

        FNPlayerLog.d("FNVideoView", "onStop():  mCurrentState = " + currentState);
    }

    /**
     * Always posts onStop and onError, even right after a stop, and leaves the same playState as a
     * stop, so a following stop sends no second onStop.
     */
    private void handleError() {
        playState = STATE_PLAYING;
        lastPosition = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onStop();
                }

                if (videoViewListener != null) {
                    videoViewListener.onError(FNVideoView.this);
                }
            }
        });

        FNPlayerLog.d("FNVideoView", "onErrorOccur():  mCurrentState = " + currentState);
    }

    /**
     * Reports completion through the controller's onStop and the listener's onCompletion, once per
     * session like handleStop.
     */
    private void handleComplete() {
        if (playState != STATE_PLAYING) {
            playState = STATE_PLAYING;
            lastPosition = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onStop();
                    }

                    if (videoViewListener != null) {
                        videoViewListener.onCompletion(FNVideoView.this);
                    }
                }
            });
        }

        FNPlayerLog.d("FNVideoView", "onComplete():  mCurrentState = " + currentState);
    }

    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    /**
     * Sizes the container by surfaceType from this view's size and the video size, then passes the
     * result to the render view.
     */
    private void adjustVideoLayout() {
        double dw = getWidth();
        double dh = getHeight();

        // Skips while this view or the video has no size; the next layout message retries.
        if (dw * dh == 0.0D)
            return;

        if (videoWidth * videoHeight == 0)
            return;

        double ar = ((double) videoWidth) / videoHeight;
        double dar = dw / dh;

        FNPlayerLog.d("FNVideoView", "dw = " + dw + ",dh = " + dh + " ,dar = " + dar + ", ar = " + ar);

        switch (surfaceType) {
            case SURFACE_BEST_FIT:
                // A view narrower than the video (dar < ar) keeps its width and shrinks the
                // height, else it keeps the height. E.g. view 1920x1080 and video 640x480: dar
                // 1.78 ≥ ar 1.33, so width = 1080 × 1.333 = 1440, giving 1440x1080.
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }

                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;

                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;

                break;
            // Keeps the full view size, so the video is stretched to it.
            case SURFACE_FILL:

                break;
            // Same fit rule as best fit, but against a fixed 16:9 ratio instead of the video's.
            case SURFACE_16_9:
                ar = 16.0D / 9.0D;

                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }

                break;
            case SURFACE_4_3:
                ar = 4.0D / 3.0D;

                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }

                break;
            // Raw video pixels, not clamped to this view's size.
            case SURFACE_ORIGINAL:
                dh = videoHeight;
                dw = videoWidth;

                break;
        }

        int final_width = (int) Math.floor(dw);
        int final_height = (int) Math.floor(dh);

        FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);

        videoContainer.setLayoutParams(lp);

        if (renderView != null) {
            View view = renderView.getView();
            // Re-setting the render view's own layout params makes it lay out again inside the
            // resized container.
            view.setLayoutParams(view.getLayoutParams());

            FNPlayerLog.d("FNVideoView", "width = " + final_width + ", height = " + final_height);

            // The render view receives the fitted container size as its video size.
            if (final_width > 0 && final_height > 0)
                renderView.setVideoSize(final_width, final_height);

            if (videoSarNum > 0 && videoSarDen > 0)
                renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }

        videoContainer.requestLayout();
        videoContainer.invalidate();
    }

    /**
     * A null holder clears the display; otherwise the holder binds its surface to the player.
     */
    private void bindDisplay(IMediaPlayer mp, IRenderView.ISurfaceHolder sh) {
        if (mp == null)
            return;

        if (sh == null) {
            mp.setDisplay(null);
            return;
        }

        sh.bindToMediaPlayer(mp);
    }

    private static final int MSG_TIME_CHANGE = 0;
    private static final int MSG_CHECK_FRAME_RATE = 2;

    /**
     * Runs on the main looper whatever thread calls play, start, pause or stopPlayback.
     */
    private Handler playbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_CHANGE: {
                    // Ticks end without rescheduling when the player is gone or not playing; play,
                    // start and startPlayback restart them.
                    if (mediaPlayer == null) {
                        break;
                    }

                    if (mediaPlayer.isPlaying()) {
                        final long position = mediaPlayer.getCurrentPosition();
                        final long duration = mediaPlayer.getDuration();

                        // The first tick after a stop or pause sends onPlaying instead of a time
                        // update.
                        if (playState != STATE_PREPARING) {
                            handlePlaying();
                        } else {
                            // A position more than a second beyond a known duration counts as
                            // completion; handleComplete reports it and the tick ends here.
                            if ((duration > 0) && (position > duration + 1000)) {
                                handleComplete();
                                break;
                            }

                            lastPosition = position;

                            postTimeChange(position, duration);
                        }

                        // Aligns the next tick to the next whole second: at position 12345 ms the
                        // delay is 1000 - 345 = 655 ms.
                        sendEmptyMessageDelayed(MSG_TIME_CHANGE, 1000 - position % 1000);
                    }

                    break;
                }
                case MSG_CHECK_FRAME_RATE:
                    checkFrameRate();

                    // Reschedules while tcpDropFrameWithBlackView is set. pause() and
                    // stopPlayback() remove it; switching the flag off ends it here.
                    if (tcpDropFrameWithBlackView)
                        sendEmptyMessageDelayed(MSG_CHECK_FRAME_RATE, dropFrameIntervalMs);
                    break;
            }
        }
    };

    /**
     * Each callback compares the holder's render view with the current one and ignores callbacks
     * from a view already replaced.
     */
    IRenderView.IRenderCallback renderCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int w, int h) {
            FNPlayerLog.d("FNVideoView", "onSurfaceChanged(): w = " + w + ", h = " + h);
            if (holder.getRenderView() != renderView) {
                FNPlayerLog.e("FNVideoView", "onSurfaceChanged: unmatched render callback\n");
                return;
            }

            surfaceWidth = w;
            surfaceHeight = h;
            boolean isValidState = (targetState == STATE_PLAYING);
            // Mirrors onPrepared: with a resize-waiting view, start only when the surface matches
            // the video size exactly.
            boolean hasValidSize = !renderView.shouldWaitForResize() || (videoWidth == w && videoHeight == h);

            if (mediaPlayer != null && isValidState && hasValidSize) {
                // A pending seek is applied first; in a playback state seek clears it.
                if (pendingSeekPosition != 0) {
                    seek((int) pendingSeekPosition);
                }
                startPlayback();
            }
        }

        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            FNPlayerLog.d("FNVideoView", "onSurfaceCreated()");
            // surfaceCreated is set before the match check, so a replaced view's surface also sets
            // it.
            surfaceCreated = true;
            if (holder.getRenderView() != renderView) {
                FNPlayerLog.e("FNVideoView", "onSurfaceCreated: unmatched render callback\n");
                return;
            }

            surfaceHolder = holder;

            if (mediaPlayer != null) {
                bindDisplay(mediaPlayer, surfaceHolder);
            }

            // A start deferred by startPlayback resumes only if onPlaying had been reported:
            // play() restarts or reopens, then seeks back to lastPosition.
            if (pendingPlay) {
                pendingPlay = false;
                if (playState == STATE_PREPARING) {
                    play();
                    seek((int) lastPosition);
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            FNPlayerLog.d("FNVideoView", "onSurfaceDestroyed()");
            surfaceCreated = false;
            if (holder.getRenderView() != renderView) {
                FNPlayerLog.e("FNVideoView", "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }

            // Without a surface the player keeps its state but renders nowhere until a new surface
            // is created.
            surfaceHolder = null;

            releaseWithoutStop();
        }
    };

    /**
     * Adds a black view sized to the video pixels; it stays until removeBlackView, so repeated
     * calls do nothing. The controller view is removed and re-added so it stays above the black
     * view.
     */
    private void addBlackView() {
        FNPlayerLog.d("FNVideoView", "addBlackView");
        if (blackView == null) {
            blackView = new ImageView(context);
            blackView.setBackgroundColor(getResources().getColor(android.R.color.black));

            FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.width = videoWidth;
            lp.height = videoHeight;

            blackView.setLayoutParams(lp);
            addView(blackView);
            if (controllerView != null) {
                removeView(controllerView);
                addView(controllerView);
            }
        }
    }

    /**
     * Repeated calls do nothing once the view is gone.
     */
    private void removeBlackView() {
        FNPlayerLog.d("FNVideoView", "removeBlackView");
        if (blackView != null) {
            removeView(blackView);
            blackView = null;
        }
    }

    /**
     * Compares the player's output fps with the configured floor and its target fps, adding the
     * black view after enough slow checks and removing it after enough recovered ones; a threshold
     * of 0 or less disables it.
     */
    private void checkFrameRate() {
        if (ijkPlayer != null) {
            if (tcpDropFrameWithBlackView) {
                if (dropFrameThreshold <= 0)
                    return;

                float currentVideoFps = ijkPlayer.getVideoOutputFramesPerSecond();
                // With defaults (floor 0, threshold 3, 500 ms) three consecutive checks at 0 fps,
                // at 0, 500 and 1000 ms, add the black view and report onBlackView true; any
                // faster check resets the count.
                if (currentVideoFps <= dropFrameFps) {
                    matchingFrameCount = 0;
                    mismatchFrameCount = 0;
                    blackFrameCount++;
                    if (blackFrameCount >= dropFrameThreshold) {
                        blackFrameCount = 0;
                        addBlackView();

                        if (videoViewListener != null) {
                            videoViewListener.onBlackView(this, true, currentVideoFps);
                        }
                    }
                } else {
                    float targetVideoFps = ijkPlayer.getTargetVideoOutputFramesPerSecond();
                    blackFrameCount = 0;
                    if (targetVideoFps > 0) {
                        // Within 2.5 fps of the target counts as matching: target 25 accepts 22.5
                        // to 27.5, and threshold + 1 such checks (4 by default) remove the black
                        // view.
                        if (currentVideoFps >= targetVideoFps - 2.5 && currentVideoFps <= targetVideoFps + 2.5) {
                            mismatchFrameCount = 0;
                            matchingFrameCount++;
                            if (matchingFrameCount < dropFrameThreshold + 1)
                                return;

                            matchingFrameCount = 0;
                            removeBlackView();

                            if (videoViewListener != null) {
                                videoViewListener.onBlackView(this, false, currentVideoFps);
                            }
                        } else {
                            matchingFrameCount = 0;
                            mismatchFrameCount++;
                            // Above the floor but off target needs threshold + 6 checks in a row
                            // (9 by default) before the black view is removed.
                            if (mismatchFrameCount < dropFrameThreshold + 1 + 5)
                                return;

                            mismatchFrameCount = 0;
                            removeBlackView();

                            if (videoViewListener != null) {
                                videoViewListener.onBlackView(this, false, currentVideoFps);
                            }
                        }
                    } else {
                        // Without a target fps any check above the floor counts as matching, again
                        // needing threshold + 1 in a row.
                        matchingFrameCount++;
                        if (matchingFrameCount < dropFrameThreshold + 1)
                            return;

                        matchingFrameCount = 0;
                        removeBlackView();

                        if (videoViewListener != null) {
                            videoViewListener.onBlackView(this, false, currentVideoFps);
                        }
                    }
                }
            }
        }
    }

}
