/*
 * Tests FNVRVideoView under Robolectric playing an RTSP stream, set up the way a camera screen
 * would set it, and also its black cover for low frame rates. A listener records each callback as
 * a string in events and counts time changes in ticks. The main looper is advanced by hand with
 * idle, so timed reports fall at known points. Both tests destroy the view and set the drop-frame
 * parameters to 0, 3 and 500 at the end.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNVRVideoViewTest {
    private static final Uri STREAM = Uri.parse("rtsp://192.168.1.1:8554/live");

    /**
     * Callbacks are recorded in order as short strings, so a whole sequence can be compared with a
     * single List.of. onBlackView records only its show flag, not the fps.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Counts onTimeChange calls without their values, since only how often they arrive is checked.
     */
    private int ticks;

    private final OnFN360PlayerListener listener = new OnFN360PlayerListener() {
        public void onPlaying() { events.add("playing"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onCompletion() { events.add("completion"); }
        public void onError() { events.add("error"); }
        public void onBlackView(boolean show, float fps) { events.add("black " + show); }
        public void onTimeChange(long position, long duration) { ticks++; }
    };

    /**
     * idleFor runs the main-looper tasks that fall due within ms on Robolectric's paused clock;
     * idle(0) runs only the tasks due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Job 16, set up as the camera view does: the stream plays on play(Uri), reports playing and
     * time, lays itself out, mutes, pauses, resumes, stops, and plays again on a rebuilt library.
     */
    @Test
    public void playsA360StreamFromAUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout videoLayout = new FrameLayout(activity);
        activity.setContentView(videoLayout);
        FNVRVideoView view = new FNVRVideoView(activity, FNVRVideoView.RTSP_MODE_TCP);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        view.setLiveDecoding(true);
        view.setTcpVideoDropFrameWithBlackView(true);
        // The arguments are the frame-rate limit, the threshold in samples and the sampling
        // interval in ms. A limit of 0 keeps the rate from ever counting as low.
        view.setTcpDropFrameParameters(0, 3, 300);
        videoLayout.addView(view);
        // The projection and interactive modes are set on the library directly, before anything
        // plays.
        view.getVRLibrary().switchProjectionMode(activity, 207);
        view.getVRLibrary().switchInteractiveMode(activity, 3);

        view.play(STREAM);
        // The listener is attached after play but before the looper runs, and it still receives
        // "playing" because that report is delivered only when the looper is idled.
        view.setOnFN360PlayerListener(listener);
        idle(0);
        assertTrue(view.isPlaying());
        assertEquals(List.of("playing"), events);
        assertEquals(1920, view.getVideoWidth());
        // Portrait: full width, half the display's height.
        int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(displayHeight / 2, view.getLayoutParams().height);
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // getCurrentFrame fills the given bitmap. Erasing it to white first shows that the black
        // middle pixel came from the call.
        assertTrue(view.getCurrentFrame(frame));
        assertEquals(Color.BLACK, frame.getPixel(8, 4));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        view.setAudioMute(true);
        // setAudioMute acts on the system music stream, which is read back through AudioManager.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        view.setAudioMute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        int before = ticks;
        // With a 300 ms interval, samples fall at 0, 300, 600 and 900 ms. Four samples at the
        // target rate are threshold 3 plus 1, so 1100 ms yields exactly one "black false" and
        // exactly one time report.
        idle(1100);
        assertEquals(before + 1, ticks);
        assertEquals(List.of("playing", "black false"), events);

        events.clear();
        view.pause();
        assertFalse(view.isPlaying());
        // play() without a Uri resumes the current source, and resuming adds no new "playing"
        // event.
        view.play();
        idle(0);
        assertTrue(view.isPlaying());
        MDVRLibrary first = view.getVRLibrary();
        view.stop();
        assertFalse(view.isPlaying());
        assertNull(view.getVRLibrary());
        // stop also clears the old library's surfaceTexture field, read through reflection on the
        // library kept above.
        assertNull(ReflectionHelpers.getField(first, "surfaceTexture"));
        assertEquals(List.of("pause", "stop"), events);

        events.clear();
        view.play(STREAM);
        idle(0);
        assertTrue(view.isPlaying());
        // play(Uri) after stop builds a new library instead of reusing the released one.
        assertNotSame(first, view.getVRLibrary());
        assertEquals(List.of("playing"), events);
        view.destroy();
        assertFalse(view.isPlaying());
        // The parameters are set back to 0, 3 and 500 even after destroy.
        view.setTcpDropFrameParameters(0, 3, 500);
    }

    /**
     * Low frame rates lay a black view of the video's size over the picture, and frames at the
     * target rate take it away again. The stand-in plays at 30 fps, so a limit of 31 makes it low.
     */
    @Test
    public void blackViewCoversTheVideoWhileFramesAreLow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FNVRVideoView view = new FNVRVideoView(activity, FNVRVideoView.RTSP_MODE_TCP);
        activity.setContentView(view);
        view.setOnFN360PlayerListener(listener);
        view.setTcpVideoDropFrameWithBlackView(true);
        // A limit of 31 fps is above the rate the player delivers, so every sample counts as low;
        // 3 low samples in a row show the cover.
        view.setTcpDropFrameParameters(31, 3, 500);
        try {
            // Samples every 500 ms; layout passes move the clock on by a frame or two.
            view.play(STREAM);
            // Samples at 0, 500 and 1000 ms are three low ones in a row, so "black true" arrives
            // within 1200 ms.
            idle(1200);
            assertEquals(List.of("playing", "black true"), events);
            // The cover is an ImageView added as a second child and sized to the 1920 by 1080
            // video.
            assertEquals(2, view.getChildCount());
            ImageView black = (ImageView) view.getChildAt(1);
            assertEquals(1920, black.getLayoutParams().width);
            assertEquals(1080, black.getLayoutParams().height);

            view.setTcpDropFrameParameters(0, 3, 500);
            // With the limit back at 0, the samples at 1500, 2000, 2500 and 3000 ms are four at
            // the target rate, so "black false" arrives before 3200 ms and the cover is removed.
            idle(2000);
            assertEquals(List.of("playing", "black true", "black false"), events);
            assertEquals(1, view.getChildCount());
        } finally {
            // Running in finally keeps a failed assertion from leaving the limit at 31 for later
            // tests.
            view.setTcpDropFrameParameters(0, 3, 500);
            view.destroy();
        }
    }
}
