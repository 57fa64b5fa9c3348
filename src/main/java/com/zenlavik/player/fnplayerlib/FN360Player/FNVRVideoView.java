/*
 * Plays 360-degree video: MediaPlayerWrapper decodes the stream and MDVRLibrary renders it into a
 * GLSurfaceView child. surfaceReadyCallback hands the library's Surface to the player, and the
 * video-size listener keeps the library's texture size equal to the frame size. Player events come
 * in through videoViewListener, which manages a black overlay, relayout and stopping before
 * passing each event on to the optional OnFN360PlayerListener. Every constructor creates the
 * surface before the player and library. stop and destroy set vrLibrary to null, and play(Uri)
 * rebuilds everything when it finds it null.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.asha.vrlib.MDVRLibrary;
import com.asha.vrlib.model.BarrelDistortionConfig;
import com.zenlavik.player.utils.FNPlayerLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class FNVRVideoView extends FrameLayout {
    public static final int RTSP_MODE_UDP = 0x0000;
    public static final int RTSP_MODE_TCP = 0x0001;
    /**
     * Static, so the last value set on any instance is the one every instance's play reapplies
     * after resuming.
     */
    private static boolean liveDecoding = false;
    private static boolean motionSupported = true;
    private String logTag = "FNVRVideoView";
    /**
     * Created once with the view and never reassigned, so the null checks on it always pass.
     * setupPlayer re-runs its init.
     */
    private MediaPlayerWrapper mediaPlayer = new MediaPlayerWrapper();
    private OnFN360PlayerListener playerListener;
    /**
     * Passed to the builder in createVideoLibrary. Constructors without a projection argument keep
     * this default.
     */
    private int projectionMode = 219;
    private GLSurfaceView surfaceView;
    private Context context;
    private MDVRLibrary vrLibrary;
    int orientation = -1;
    /**
     * Remembered so play(Uri) can apply it again to a rebuilt player.
     */
    private boolean hardwareDecoding = false;
    /**
     * One of the RTSP_MODE constants, handed to the wrapper's init together with streamPath.
     */
    private int rtspMode = RTSP_MODE_UDP;
    private String streamPath = null;
    /**
     * Null while no overlay is shown. setupSurface resets it because removeAllViews has already
     * detached the old one.
     */
    private ImageView blackView;

    /**
     * Every player event passes through here, and each forwards to playerListener only when one is
     * set.
     */
    private OnFNVideoViewListener videoViewListener = new OnFNVideoViewListener() {
        @Override
        public void onBlackView(boolean show, float fps) {
            if(show) {
                addBlackView();
            } else {
                removeBlackView();
            }

            if(playerListener != null) {
                playerListener.onBlackView(show, fps);
            }
        }

        @Override
        public void onCompletion() {
            // stop destroys the player and the library, so the next play(Uri) builds both again.
            stop();

            if(playerListener != null) {
                playerListener.onCompletion();
            }
        }

        @Override
        public void onError() {
            if(playerListener != null) {
                playerListener.onError();
            }
        }

        @Override
        public void onPause() {
            if(playerListener != null) {
                playerListener.onPause();
            }
        }

        @Override
        public void onPlaying() {
            // At construction the view has no parent, so adjustLayout returned early; this call
            // applies the sizing once playback starts.
            adjustLayout();

            if(playerListener != null) {
                playerListener.onPlaying();
            }
        }

        @Override
        public void onStop() {
            if(playerListener != null) {
                playerListener.onStop();
            }
        }

        @Override
        public void onTimeChange(long currentTime, long totalTime) {
            if(playerListener != null) {
                playerListener.onTimeChange(currentTime, totalTime);
            }
        }
    };

    /**
     * The library calls this once its rendering Surface exists. The player then draws frames into
     * that Surface.
     */
    private MDVRLibrary.IOnSurfaceReadyCallback surfaceReadyCallback = new MDVRLibrary.IOnSurfaceReadyCallback() {
        @Override
        public void onSurfaceReady(Surface surface) {
            Log.d(logTag, "onSurfaceReady");
            if(mediaPlayer.getPlayer() != null) {
                mediaPlayer.getPlayer().setSurface(surface);
            }
        }
    };

    public FNVRVideoView(Context context, int mode) {
        super(context);
        this.context = context;
        rtspMode = mode;
        streamPath = null;
        setupSurface();
        initPlayer(context);
    }

    public FNVRVideoView(Context context, int mode, String streamPath) {
        super(context);
        this.context = context;
        rtspMode = mode;
        this.streamPath = streamPath;
        setupSurface();
        initPlayer(context);
    }

    public FNVRVideoView(Context context) {
        super(context);
        this.context = context;
        setupSurface();
        initPlayer(context);
    }

    public FNVRVideoView(Context context, Uri uri, int projectionModeArg) {
        super(context);
        this.context = context;
        projectionMode = projectionModeArg;
        streamPath = null;
        setupSurface();

        initPlayer(context);

        // Errors in opening or preparing go to onError. playerListener cannot have been set yet
        // inside a constructor, so no outside listener hears them.
        try {
            if(uri != null) {
                this.mediaPlayer.openRemoteFile(uri.toString());

                this.mediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(videoViewListener != null) {
                videoViewListener.onError();
            }
        }
    }

    public FNVRVideoView(Context context, Uri uri, int projectionModeArg, String streamPath) {
        super(context);
        this.context = context;

        projectionMode = projectionModeArg;
        this.streamPath = streamPath;
        setupSurface();

        initPlayer(context);

        try {
            if(uri != null) {
                this.mediaPlayer.openRemoteFile(uri.toString());

                this.mediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(videoViewListener != null) {
                videoViewListener.onError();
            }
        }
    }

    /**
     * Drops any earlier children, including the overlay and old surface, and adds a fresh
     * GLSurfaceView. A library built next binds to this surface.
     */
    private void setupSurface() {
        removeAllViews();
        blackView = null;

        adjustLayout();

        surfaceView = new GLSurfaceView(context);
        addView(surfaceView);
    }


    private void initPlayer(Context context) {
        setupPlayer(context, null);
    }

    private void refreshInteractiveMode() {
        if (vrLibrary != null) {
            int interactiveMode = vrLibrary.getInteractiveMode();
            vrLibrary.switchInteractiveMode((Activity) context, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
            vrLibrary.switchInteractiveMode((Activity) context, interactiveMode);
        }
    }

    /**
     * Reinitialises the wrapper with the RTSP mode and stream path and attaches the listeners. It
     * builds a library only when none exists, so a surviving library is kept.
     */
    private void setupPlayer(Context context, MDVRLibrary.IGestureListener gestureListener) {
        mediaPlayer.init(rtspMode, streamPath);
        mediaPlayer.setPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {

            }
        });
        mediaPlayer.setOnFNVideoViewListener(videoViewListener);
        mediaPlayer.getPlayer().setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                // Keeps the texture equal to the decoded frame size, for example 3840x1920, so the
                // projection maps the whole frame.
                getVRLibrary().onTextureResize(width, height);
            }
        });
        if (this.vrLibrary == null) {
            this.vrLibrary = createVideoLibrary(context, gestureListener);
        }

    }

    /**
     * Same sizing rules as the photo view: in portrait, full width and half the display height,
     * centred; in landscape, fill the parent. Params that are neither FrameLayout nor
     * RelativeLayout, including null, leave the layout unchanged.
     */
    private void adjustLayout() {
        Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int display_height = display.getHeight();


        ViewGroup.LayoutParams params = getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams parentParams = (LayoutParams) params;
                parentParams.gravity = Gravity.CENTER;
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = display_height / 2;
                params = parentParams;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) params;
                parentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = display_height / 2;
                params = parentParams;
            } else {
                return;
            }
        } else {
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams parentParams = (LayoutParams) params;
                parentParams.gravity = Gravity.CENTER;
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params = parentParams;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) getLayoutParams();
                parentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params = parentParams;
            } else {
                return;
            }
        }
        setLayoutParams(params);
    }

    /**
     * Adds a centred black ImageView with the current video width and height, added last so it is
     * the final child. The null check keeps it to one overlay, and a 0x0 video size makes it 0x0.
     */
    private void addBlackView() {
        FNPlayerLog.d(logTag, "addBlackView");
        if(blackView == null) {
            blackView = new ImageView(context);
            blackView.setBackgroundColor(getResources().getColor(android.R.color.black));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            int width = getVideoWidth();
            int height = getVideoHeight();
            params.width = width;
            params.height = height;

            blackView.setLayoutParams(params);

            addView(blackView);
        }
    }

    private void removeBlackView() {
        FNPlayerLog.d(logTag, "removeBlackView");
        if(blackView != null) {
            removeView(blackView);
            blackView = null;
        }
    }

    /**
     * Protected, so a subclass can change how the library is built. asVideo means the library
     * creates the Surface and reports it through surfaceReadyCallback. Barrel distortion is
     * configured but off by default, with scale 0.95.
     */
    protected MDVRLibrary createVideoLibrary(final Context context, MDVRLibrary.IGestureListener gestureListener) {
        return MDVRLibrary.with((Activity) context)
                .displayMode(MDVRLibrary.DISPLAY_MODE_NORMAL)
                .interactiveMode(MDVRLibrary.INTERACTIVE_MODE_MOTION_WITH_TOUCH)
                .projectionMode(projectionMode)
                .asVideo(surfaceReadyCallback)
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        motionSupported = false;
                    }
                })
                .pinchEnabled(true)
                .gesture(gestureListener == null ? new MDVRLibrary.IGestureListener() {
                    @Override
                    public void onClick(MotionEvent e) {
                        //Nothing to do
                    }
                } : gestureListener)
                .barrelDistortionConfig(new BarrelDistortionConfig()
                        .setDefaultEnabled(false)
                        .setScale(0.95f)
                )
                .build(surfaceView);
    }

    /**
     * Does the same as stop. vrLibrary is set to null so play(Uri) knows it has to rebuild.
     */
    public void destroy() {
        mediaPlayer.onDestroy();
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
            vrLibrary = null;
        }
    }

    public boolean getCurrentFrame(Bitmap bitmap) {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentFrame(bitmap);
        }
        return false;
    }

    public boolean getMotionSupport() {
        return motionSupported;
    }

    public MDVRLibrary getVRLibrary() {
        return vrLibrary;
    }

    public int getVideoHeight() {
        if (mediaPlayer != null) {
            return mediaPlayer.getPlayer().getVideoHeight();
        }
        return 0;
    }

    public int getVideoWidth() {
        if (mediaPlayer != null) {
            return mediaPlayer.getPlayer().getVideoWidth();
        }
        return 0;
    }


    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            adjustLayout();
            refreshInteractiveMode();
            orientation = newConfig.orientation;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (vrLibrary != null) {
            vrLibrary.handleTouchEvent(event);
        }

        return true;
    }

    /**
     * Pauses decoding first, then rendering.
     */
    public void pause() {
        mediaPlayer.onPause();

        if (vrLibrary != null) {
            vrLibrary.onPause(context);
        }
    }

    /**
     * Restarts the player and library without opening a new source. It reapplies the shared
     * liveDecoding value only when a library exists.
     */
    public void play() {
        mediaPlayer.onResume();

        if (vrLibrary != null) {
            vrLibrary.onResume(context);
            setLiveDecoding(liveDecoding);
        }
    }

    /**
     * After stop or destroy the library is null, so this rebuilds the surface, player and library
     * and reapplies hardware decoding. With a null uri the current source is simply resumed.
     */
    public void play(Uri uri) {
        if (vrLibrary == null) {
            setupSurface();
            initPlayer(context);
            setHardwareDecoding(hardwareDecoding);
        }

        if(uri != null) {
            try {
                // Any exception here is reported through onError, and the method returns before
                // the player or library is resumed.
                mediaPlayer.openRemoteFile(context, uri.toString());

            } catch (Exception e) {
                e.printStackTrace();

                if(videoViewListener != null) {
                    videoViewListener.onError();
                }
                return;
            }
            mediaPlayer.prepare();
        }

        mediaPlayer.onResume();

        if (vrLibrary != null) {
            vrLibrary.onResume(context);
            setLiveDecoding(liveDecoding);
        }
    }

    public void seekTo(long position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * STREAM_MUSIC is a device-wide stream, so muting it also silences other apps' audio on that
     * stream.
     */
    public void setAudioMute(boolean mute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (mute) {
                // The player plays on the music stream, so that is the one muted.
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    public void setCacheSize(int cacheSize) {
        if (mediaPlayer != null) {
            mediaPlayer.setCacheSize(cacheSize);
        }
    }

    /**
     * The value is also stored so a player rebuilt by play(Uri) gets the same setting.
     */
    public void setHardwareDecoding(boolean enable) {
        hardwareDecoding = enable;
        if (mediaPlayer != null) {
            mediaPlayer.enableHardwareDecoding(enable);
        }
    }

    public void setOnFN360PlayerListener(OnFN360PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Writes the static field, so the value is shared across instances.
     */
    public void setLiveDecoding(boolean enable) {
        liveDecoding = enable;
        if (mediaPlayer != null) {
            this.mediaPlayer.setLiveDecoding(enable);
        }
    }

    public void setMirror(boolean enable) {
        if (mediaPlayer != null) {
            mediaPlayer.setMirror(enable);
        }
    }

    public void setTcpDropFrameParameters(int lowFps, int threshold, int samplingIntervalMs) {
        if (mediaPlayer != null) {
            mediaPlayer.setTcpDropFrameParameters(lowFps, threshold, samplingIntervalMs);
        }
    }

    public void setTcpVideoDropFrameWithBlackView(boolean showBlackView) {
        if (mediaPlayer != null) {
            this.mediaPlayer.setTcpVideoDropFrameWithBlackView(showBlackView);
        }
    }

    /**
     * onCompletion also comes here, so a finished video leaves no player or library until
     * play(Uri) builds them again.
     */
    public void stop() {
        mediaPlayer.onDestroy();

        if (vrLibrary != null) {
            // Destroys and drops the library, as destroy() does; play(Uri) then rebuilds it.
            vrLibrary.onDestroy();
            vrLibrary = null;
        }

    }
}
