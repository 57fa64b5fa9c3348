/*
 * Tests MediaPlayerWrapper's state rules, its error and completion handling, its black-view
 * sampling and its reading of asset files under Robolectric. open() initialises the wrapper,
 * attaches the listener and a prepare counter, and opens the RTSP address; prepare then starts
 * playback once the looper runs. Callbacks the player would make are driven by reading the
 * wrapper's private listener fields with ReflectionHelpers. tearDown resets the drop-frame
 * parameters and destroys the wrapper after every test.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {
    private static final String URL = "rtsp://192.168.1.1:8554/live";

    private final List<String> events = new ArrayList<>();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own wrapper,
     * events list and counter.
     */
    private final MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
    /**
     * Counts prepared-listener calls, which shows how many prepare requests actually went through.
     */
    private int prepared;

    private final OnFNVideoViewListener listener = new OnFNVideoViewListener() {
        public void onPlaying() { events.add("playing"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onCompletion() { events.add("completion"); }
        public void onError() { events.add("error"); }
        public void onBlackView(boolean show, float fps) { events.add("black " + show); }
        public void onTimeChange(long position, long duration) { }
    };

    private void open() throws Exception {
        wrapper.init(0, null);
        wrapper.setOnFNVideoViewListener(listener);
        wrapper.setPreparedListener(mp -> prepared++);
        wrapper.openRemoteFile(URL);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        // Putting the limit back to 0 keeps a test that set 31 from affecting the next one.
        // onDestroy also runs after tests that already destroyed the wrapper, so a second call
        // must be harmless.
        wrapper.setTcpDropFrameParameters(0, 3, 500);
        wrapper.onDestroy();
    }

    /** Each call acts only from the states it allows: prepare, start, pause, stop and seek. */
    @Test
    public void actsOnlyFromItsAllowedStates() throws Exception {
        open();
        // Before prepare, onResume and seekTo do nothing: playback does not start and the position
        // stays 0.
        wrapper.onResume();
        wrapper.seekTo(4000);
        idle(0);
        assertFalse(wrapper.isPlaying());
        assertEquals(0, wrapper.getPlayer().getCurrentPosition());

        wrapper.prepare();
        // A second prepare while the first is pending is ignored, so the counter reads 1, not 2.
        wrapper.prepare();
        idle(0);
        assertEquals(1, prepared);
        assertTrue(wrapper.isPlaying());

        wrapper.onPause();
        // Repeated pause and stop calls are each reported only once, as the final events list
        // shows.
        wrapper.onPause();
        wrapper.seekTo(4000);
        // Seeking is allowed while paused, so the position moves to 4000.
        assertEquals(4000, wrapper.getPlayer().getCurrentPosition());
        wrapper.stop();
        wrapper.stop();
        assertFalse(wrapper.isPlaying());

        wrapper.prepare();
        idle(0);
        // prepare after stop starts playback again and raises the counter to 2.
        assertEquals(2, prepared);
        assertTrue(wrapper.isPlaying());

        wrapper.onDestroy();
        // After onDestroy the player is null, and prepare, onResume and stop leave the wrapper not
        // playing.
        assertNull(wrapper.getPlayer());
        wrapper.prepare();
        wrapper.onResume();
        wrapper.stop();
        assertFalse(wrapper.isPlaying());
        assertEquals(List.of("playing", "pause", "stop", "playing", "stop"), events);
    }

    /**
     * An error blocks every call until init; completion releases the player and reports once.
     * The stand-in player never reports either, so the test plays the player's part through the
     * listeners the wrapper registered.
     */
    @Test
    public void errorBlocksUntilInitAndCompletionReleasesThePlayer() throws Exception {
        open();
        wrapper.prepare();
        idle(0);
        IMediaPlayer player = wrapper.getPlayer();
        // internalErrorListener is the listener the wrapper registered with its player; calling it
        // plays the player's report of an error, and true means the error was handled.
        IMediaPlayer.OnErrorListener error = ReflectionHelpers.getField(wrapper, "internalErrorListener");
        assertTrue(error.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertFalse(wrapper.isPlaying());
        wrapper.onPause();
        wrapper.stop();
        wrapper.prepare();
        idle(0);
        // After the error, pause, stop and prepare are all ignored, so the counter stays at 1.
        assertEquals(1, prepared);

        wrapper.init(0, null);
        // init clears the error state and keeps the same player instance.
        assertTrue(wrapper.getPlayer() == player);
        wrapper.prepare();
        idle(0);
        assertEquals(2, prepared);
        assertTrue(wrapper.isPlaying());

        IMediaPlayer.OnCompletionListener completion = ReflectionHelpers.getField(wrapper, "internalCompletionListener");
        completion.onCompletion(player);
        // The second completion reports nothing more: events holds one "completion", the player is
        // released, and the old player is not playing.
        completion.onCompletion(player);
        assertNull(wrapper.getPlayer());
        assertFalse(player.isPlaying());
        assertEquals(List.of("playing", "error", "completion"), events);
    }

    /**
     * Black view: threshold low samples in a row report true, threshold + 1 samples at the target
     * rate report false, each sampled every interval while playing; pause and a threshold of 0
     * stop the reports, and so does onDestroy after an error. The stand-in plays at 30 fps, so a
     * limit of 31 makes it low.
     */
    @Test
    public void blackViewFollowsTheSampledFrameRate() throws Exception {
        open();
        wrapper.setTcpVideoDropFrameWithBlackView(true);
        wrapper.setTcpDropFrameParameters(0, 3, 500);
        wrapper.prepare();
        // Samples at 0, 500 ... 3500 ms are eight at the target rate. At threshold + 1 = 4 samples
        // per report, that gives two "black false" events.
        idle(3500);
        assertEquals(List.of("playing", "black false", "black false"), events);
        // Samples ran at 0, 500 ... 3500 ms; the next three come at 4000, 4500 and 5000.

        events.clear();
        wrapper.setTcpDropFrameParameters(31, 3, 500);
        // With limit 31, the low samples at 4000, 4500 and 5000 ms fire "black true" 1500 ms after
        // 3500. Idling 1499 ms stops one millisecond short, and the extra 1 ms reaches it.
        idle(1499);
        assertEquals(List.of(), events);
        idle(1);
        assertEquals(List.of("black true"), events);
        // The next three low samples, at 5500, 6000 and 6500 ms, give the second "black true".
        idle(1500);
        assertEquals(List.of("black true", "black true"), events);

        events.clear();
        wrapper.onPause();
        // While paused no samples run, so only the pause itself is reported.
        idle(5000);
        assertEquals(List.of("pause"), events);

        events.clear();
        // A threshold of 0 stops the reports even once playback resumes, and onResume adds no
        // event of its own.
        wrapper.setTcpDropFrameParameters(31, 0, 500);
        wrapper.onResume();
        idle(5000);
        assertEquals(List.of(), events);

        IMediaPlayer.OnErrorListener error = ReflectionHelpers.getField(wrapper, "internalErrorListener");
        error.onError(wrapper.getPlayer(), IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        wrapper.onDestroy();
        Handler handler = ReflectionHelpers.getField(wrapper, "playbackHandler");
        // Once the wrapper is destroyed after an error, no message with what 1 is left queued on
        // its playbackHandler.
        assertFalse(handler.hasMessages(1));
    }

    /** An asset file is read at whatever position the player asks for, and keeps its size. */
    @Test
    public void assetFileIsReadAtAnyPosition() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected bytes are read straight from the assets, to compare against what the data
        // source returns.
        byte[] asset = context.getAssets().open("PrivacyPolicy.html").readAllBytes();
        wrapper.init(0, null);
        wrapper.openAssetFile(context, "PrivacyPolicy.html");
        // The player's dataSource field holds the IMediaDataSource the wrapper built for the
        // asset.
        IMediaDataSource source = ReflectionHelpers.getField(wrapper.getPlayer(), "dataSource");
        byte[] read = new byte[16];
        // readAt(100, read, 0, 16) copies 16 bytes from file offset 100 into read starting at
        // index 0, and these must equal asset bytes 100 to 115.
        assertEquals(16, source.readAt(100, read, 0, 16));
        assertArrayEquals(Arrays.copyOfRange(asset, 100, 116), read);
        // getSize reports the full asset length, unchanged by the read before it.
        assertEquals(asset.length, source.getSize());
    }
}
