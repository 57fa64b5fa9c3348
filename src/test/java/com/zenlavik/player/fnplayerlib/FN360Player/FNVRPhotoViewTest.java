/*
 * Tests FNVRPhotoView under Robolectric in two ways. One loads a PNG written to a temporary file
 * through Picasso. The other passes a bitmap to init and then exercises the mode, bitmap and
 * orientation controls. Picasso's delivery is detected from its log lines, which is why logging is
 * turned on before the view is built.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.asha.vrlib.MDVRLibrary;
import com.squareup.picasso.Picasso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FNVRPhotoViewTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards, so the
     * written photo never outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Scans the Picasso-tagged lines that Robolectric's ShadowLog captured for a message
     * containing "completed", which is taken as the sign that the load request finished.
     */
    private static boolean pictureDelivered() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Picasso")) {
            if (item.msg.contains("completed")) {
                return true;
            }
        }
        return false;
    }

    /** Job 17: a photo at a file URI is loaded by Picasso and handed to the 360 renderer. */
    @Test
    public void loadsAPhotoFromAFileUri() throws Exception {
        File photo = folder.newFile("pano.png");
        // A blank 600 by 300 RGB image is enough, since only its loading is checked and not its
        // pixels.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Logging has to be on before the view starts its request, or pictureDelivered never sees
        // the completion line.
        Picasso.with(activity).setLoggingEnabled(true);

        FNVRPhotoView view = new FNVRPhotoView(activity, Uri.fromFile(photo));
        activity.setContentView(view);
        // Picasso decodes on its own threads and batches the result for 200 ms of the clock.
        for (int i = 0; i < 300 && !pictureDelivered(); i++) {
            // A real sleep gives Picasso's threads time to work, and idling moves the paused main
            // clock past the batching delay. With at most 300 rounds of 100 ms, the test gives up
            // after about 30 seconds.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // On failure the message is the whole captured Picasso log.
        assertTrue(ShadowLog.getLogsForTag("Picasso").toString(), pictureDelivered());
        assertEquals(101, view.getDisplayMode());
        assertEquals(1, view.getInteractiveMode());
    }

    /**
     * Job 17 from a bitmap, and the controls: nothing acts before init; init lays the view out at
     * half the display's height in portrait and builds a bitmap library; setBitmap builds a new
     * one; a turn to landscape fills the parent and keeps the interactive mode.
     */
    @Test
    public void showsABitmapAndFollowsTheControls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        FNVRPhotoView view = new FNVRPhotoView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(100, 100));
        // Before init, switchDisplayMode and play change nothing, so the display mode still reads
        // 0.
        view.switchDisplayMode(activity, 102);
        view.play();
        assertEquals(0, view.getDisplayMode());

        view.init(activity, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        // In portrait, init sets the height to half of the default display's height, whatever the
        // 100 by 100 layout params were.
        assertEquals(displayHeight / 2, view.getLayoutParams().height);
        assertEquals(101, view.getDisplayMode());
        assertEquals(1, view.getInteractiveMode());
        view.switchProjectionMode(activity, 207);
        assertEquals(207, view.getProjectionMode());

        // The first library is kept so the test can confirm that setBitmap replaces it rather than
        // updating it.
        MDVRLibrary first = view.getVRLibrary();
        view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertNotSame(first, view.getVRLibrary());

        view.switchInteractiveMode(activity, 3);
        // "+land" adds landscape to the current qualifiers, so the configuration read next is
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = activity.getResources().getConfiguration();
        view.onConfigurationChanged(landscape);
        // After the turn, the height changes from half the display to MATCH_PARENT, and the
        // interactive mode set just before the turn is kept.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals(3, view.getInteractiveMode());
        view.stop();
    }
}
