package com.zenlavik.player.fnplayerlib.FNPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FNVideoViewTest {
    private static final String PATH = "file:///sdcard/drive.mp4";

    private final List<String> events = new ArrayList<>();
    private int ticks;
    private FNVideoView view;

    private final OnFNVideoViewListener listener = new OnFNVideoViewListener() {
        public void onPlaying(FNVideoView v) { events.add("playing"); }
        public void onPause(FNVideoView v) { events.add("pause"); }
        public void onStop(FNVideoView v) { events.add("stop"); }
        public void onCompletion(FNVideoView v) { events.add("completion"); }
        public void onError(FNVideoView v) { events.add("error"); }
        public void onBlackView(FNVideoView v, boolean show, float fps) { events.add("black " + show); }
        public void onTimeChange(FNVideoView v, long position, long duration) { ticks++; }
    };

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FNVideoView(activity, false);
        activity.setContentView(view);
        view.setOnFNVideoViewListener(listener);
        // Runs the tasks the view posted while attaching, so every test starts with its setup
        // done.
        idle(0);
    }

    @After
    public void tearDown() {
        // Puts back the drop-frame parameters and surface type that some tests change, before the
        // view is destroyed.
        view.setTcpDropFrameParameters(0, 3, 500);
        view.setSurfaceType(FNVideoView.SURFACE_BEST_FIT);
        view.destroy();
    }

    private FrameLayout container() {
        return (FrameLayout) view.getChildAt(0);
    }

    /** The surface a device would create once the render view is shown. */
    private void createSurface(int width, int height) {
        View render = container().getChildAt(0);
        if (render instanceof TextureView) {
            ((TextureView) render).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) render).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks cannot break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    /**
     * Job 18 on a surface view, as the README uses it: set the path, play, seek, pause, resume,
     * snapshot (while a second view plays and stops), mute, change the aspect ratio and stop,
     * with the listener told of each step. A cache size may be set before any player exists.
     */
    @Test
    public void playsAFlatVideoOnASurfaceView() {
        // Clearing the static player makes setCacheSize run while no player exists yet.
        ReflectionHelpers.setStaticField(FNVideoView.class, "sharedPlayer", null);
        // 8 << 20 is 8,388,608 bytes, or 8 MiB.
        view.setCacheSize(8 << 20);
        createSurface(320, 180);
        assertTrue(view.setVideoPath(PATH));
        view.start();
        // start() alone leaves the view idle; only play() starts playback.
        idle(0);
        assertEquals(FNVideoView.STATE_IDLE, view.getCurrentState());
        view.play();
        idle(0);
        assertEquals(FNVideoView.STATE_PLAYING, view.getCurrentState());
        assertTrue(view.isPlaying());
        // While a video plays, a new path is refused and the current one is kept.
        assertFalse(view.setVideoPath("file:///sdcard/other.mp4"));
        // One second of looper time lets the position ticker report at least once.
        idle(1000);
        assertTrue(ticks > 0);

        view.seekTo(5000);
        assertEquals(5000, view.getCurrentPosition());
        view.pause();
        idle(0);
        assertEquals(FNVideoView.STATE_PAUSED, view.getCurrentState());
        assertEquals(5000, view.getCurrentPosition());
        view.play();
        idle(0);
        assertTrue(view.isPlaying());

        // A second view plays and stops first, so the snapshot must still come from this view's
        // player.
        FNVideoView other = new FNVideoView(view.getContext(), false);
        other.play(PATH);
        other.stop();
        byte[] jpeg = view.takeSnapshot();
        // The snapshot has the video's 1920-pixel width, not the 320-pixel width of the surface.
        assertEquals(1920, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        AudioManager audio = view.getContext().getSystemService(AudioManager.class);
        view.setAudioMute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        view.setAudioMute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // Aspect ratio: the render view is fitted inside the view, best fit first.
        View render = container().getChildAt(0);
        int width = view.getWidth();
        // Best fit keeps 1920:1080, so a 480-pixel-wide view gives a 270-pixel-high render view
        // after integer division.
        assertEquals(width * 1080 / 1920, render.getHeight());
        // Five toggles from best fit reach 4:3, and the sixth returns to best fit, so the cycle
        // has six modes.
        for (int i = 0; i < 5; i++) {
            view.toggleAspectRatio();
        }
        idle(0);
        // At 4:3 a 480-pixel-wide view gives 360 pixels.
        assertEquals(width * 3 / 4, render.getHeight());
        assertEquals(FNVideoView.SURFACE_BEST_FIT, view.toggleAspectRatio());
        view.setSurfaceType(FNVideoView.SURFACE_4_3);
        idle(0);
        // setSurfaceType resizes the container as well as the render view.
        assertEquals(width * 3 / 4, container().getHeight());

        view.stop();
        idle(0);
        assertEquals(FNVideoView.STATE_IDLE, view.getCurrentState());
        assertEquals(0, view.takeSnapshot().length);
        // Seeking, muting, snapshots and start() report nothing to the listener.
        assertEquals(List.of("playing", "pause", "playing", "stop"), events);
    }

    /** Job 18 on a texture view: its surface comes from the texture, and playback runs on it. */
    @Test
    public void playsAFlatVideoOnATextureView() {
        view.setRender(FNVideoView.RENDER_TEXTURE_VIEW, container());
        assertTrue(container().getChildAt(0) instanceof TextureRenderView);
        // The surface is created after setRender because createSurface uses whichever render view
        // is current.
        createSurface(320, 180);
        view.play(PATH);
        idle(0);
        assertTrue(view.isPlaying());
        view.pause();
        view.stop();
        idle(0);
        assertFalse(view.isPlaying());
        assertEquals(List.of("playing", "pause", "stop"), events);
    }

    /**
     * Requests made before the player is prepared wait for it: a seek is applied once prepared,
     * and a pause keeps the prepared video from starting.
     */
    @Test
    public void requestsBeforePreparationWaitForIt() {
        createSurface(320, 180);
        view.setVideoPath(PATH);
        view.seekTo(3000);
        view.play();
        idle(0);
        assertTrue(view.isPlaying());
        view.pause();
        // The held seek applies on preparation, and the short play keeps the position within the
        // second after 3000 ms.
        assertTrue(view.getCurrentPosition() >= 3000 && view.getCurrentPosition() < 4000);
        view.stop();

        view.play(PATH);
        // This pause comes before preparation, so it reports nothing and the prepared video stays
        // paused.
        view.pause();
        idle(0);
        assertEquals(FNVideoView.STATE_PREPARED, view.getCurrentState());
        assertFalse(view.isPlaying());
        view.play();
        idle(0);
        assertTrue(view.isPlaying());
        assertEquals(List.of("playing", "pause", "stop", "playing"), events);
    }

    /**
     * An error or a completion from the player releases it and is reported once; play() then
     * opens the path again. The stand-in player reports neither, so the test plays the player's
     * part through the listeners the view registered.
     */
    @Test
    public void errorAndCompletionEndPlaybackUntilPlayAgain() {
        createSurface(320, 180);
        view.play(PATH);
        idle(0);
        // These names must match the view's private listener fields, or the lookup fails.
        IMediaPlayer.OnErrorListener error = ReflectionHelpers.getField(view, "internalErrorListener");
        // The player argument is null, so this works only while the view's listener does not use
        // it.
        error.onError(null, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals(FNVideoView.STATE_ERROR, view.getCurrentState());
        assertFalse(view.isPlaying());
        // After an error the player is released, so the duration reads -1.
        assertEquals(-1, view.getDuration());

        // play() without a path opens the last path again.
        view.play();
        idle(0);
        assertTrue(view.isPlaying());
        IMediaPlayer.OnCompletionListener completion = ReflectionHelpers.getField(view, "internalCompletionListener");
        completion.onCompletion(null);
        idle(0);
        assertEquals(FNVideoView.STATE_IDLE, view.getCurrentState());
        view.play();
        idle(0);
        assertTrue(view.isPlaying());
        assertEquals(List.of("playing", "error", "playing", "completion", "playing"), events);
    }

    /** In live decoding a pause stops and releases the player; play() opens the stream again. */
    @Test
    public void liveDecodingPauseStops() {
        view.setLiveVideo(true);
        // The finally turns live mode off even when an assertion fails, before tearDown runs.
        try {
            createSurface(320, 180);
            view.play(PATH);
            idle(0);
            view.pause();
            idle(0);
            assertEquals(FNVideoView.STATE_IDLE, view.getCurrentState());
            view.play();
            idle(0);
            assertTrue(view.isPlaying());
            // In live mode a pause reports "stop", not "pause".
            assertEquals(List.of("playing", "stop", "playing"), events);
        } finally {
            view.setLiveVideo(false);
        }
    }

    /**
     * Low frame rates lay a black view of the video's size over the picture, and frames at the
     * target rate take it away. The stand-in plays at 30 fps, so a floor of 31 makes it low.
     */
    @Test
    public void blackViewCoversTheVideoWhileFramesAreLow() {
        createSurface(320, 180);
        view.setTcpVideoDropFrameWithBlackView(true);
        view.setTcpDropFrameParameters(31, 3, 500);
        view.play(PATH);
        idle(1200);
        assertEquals(List.of("playing", "black true"), events);
        // The black view is added as the second child and takes the video's size, not the view's.
        ImageView black = (ImageView) view.getChildAt(1);
        assertEquals(1920, black.getLayoutParams().width);
        assertEquals(1080, black.getLayoutParams().height);

        // A floor of 0 is met by any frame rate, so the black view is taken away and only the
        // container is left.
        view.setTcpDropFrameParameters(0, 3, 500);
        idle(2000);
        assertEquals(List.of("playing", "black true", "black false"), events);
        assertEquals(1, view.getChildCount());
    }
}
