/*
 * Drives the screen's AnimationImage under Robolectric, advancing the main looper clock by hand to
 * step frames of the packaged GIF. That GIF shows red for 100 ms, green for 200 ms and blue for
 * 300 ms at the centre pixel. Component events return as Screen1's toasts, so the latest toast
 * shows which event fired.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.example.demo.Screen1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationImageTest {
    private Screen1 screen;
    private AnimationImage image;

    @Before
    public void launchScreen1() {
        screen = Robolectric.buildActivity(Screen1.class).setup().get();
        image = screen.animationImage;
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) image.getView()).getDrawable()).getBitmap();
    }

    /**
     * Runs every main looper post that falls due within ms, which is how frames advance in these
     * tests.
     */
    private void afterMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesAndStopsAfterTheLoopsAsked() {
        // The start event raised during setup is the latest toast.
        assertEquals("AnimationStart []", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, shown().getPixel(16, 16));
        // One replay after the first play.
        image.LoopCount(1);
        afterMs(100);
        assertEquals(Color.GREEN, shown().getPixel(16, 16));

        // Paused on green with the pending step cancelled, so a whole second changes nothing.
        image.Pause();
        assertFalse(image.Playing());
        assertEquals("AnimationStop []", ShadowToast.getTextOfLatestToast());
        afterMs(1000);
        assertEquals(Color.GREEN, shown().getPixel(16, 16));
        // Start waits the full 200 ms of green again, not the part left at the pause.
        image.Start();
        assertTrue(image.Playing());
        afterMs(200);
        assertEquals(Color.BLUE, shown().getPixel(16, 16));
        afterMs(300);
        assertEquals(Color.RED, shown().getPixel(16, 16));

        // Cleared so that the stop toast read below can only come from the end of the loops.
        ShadowToast.reset();
        afterMs(300);
        assertTrue(image.Playing());
        // In the replay, blue began at 300 ms, and its 300 ms end the last allowed play, leaving
        // blue shown.
        afterMs(300);
        assertFalse(image.Playing());
        assertEquals(Color.BLUE, shown().getPixel(16, 16));
        assertEquals("AnimationStop []", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seeksWithinOnePlay() {
        assertEquals(600, image.GetDuration());
        // 150 ms falls in green's window from 100 to 300, leaving 150 ms before blue.
        image.SeekTo(150);
        assertEquals(Color.GREEN, shown().getPixel(16, 16));
        afterMs(150);
        assertEquals(Color.BLUE, shown().getPixel(16, 16));
        // 99 ms is still inside red's first 100 ms.
        image.SeekTo(99);
        assertEquals(Color.RED, shown().getPixel(16, 16));
    }

    @Test
    public void rotates() {
        image.RotationAngle(90);
        assertEquals(90f, image.getView().getRotation(), 0f);
        assertEquals(90.0, image.RotationAngle(), 0.0);
    }

    @Test
    public void clickAndLongClickReachScreen1() {
        // Goes through Screen1's Click handler, which opens the colour dialog.
        image.getView().performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Screen1 toggles playback on a long click, and the GIF has played since setup, so this
        // pauses it.
        assertTrue(image.getView().performLongClick());
        assertFalse(image.Playing());
    }

    @Test
    public void aPictureThatCannotBeOpenedRaisesErrorAndKeepsTheShownOne() {
        Bitmap before = shown();
        // Both failures come back as ErrorOccurred with code 701, toasted by Screen1 with the
        // arguments in brackets.
        image.Picture("missing.gif");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(", Picture, 701, Unable to load missing.gif]"));
        image.Picture("");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(", Picture, 701, Unable to load ]"));
        // The very same bitmap object remains.
        assertSame(before, shown());
    }

    @Test
    public void aLoopCountSetBeforeTheFirstPictureAppliesWhenItLoads() {
        // A fresh component that is not playing yet.
        image = new AnimationImage(screen);
        image.LoopCount(0);
        image.Picture("animation.gif");
        image.Start();
        // One play lasts 600 ms, so with loop count 0 it has stopped on its last frame.
        afterMs(600);
        assertFalse(image.Playing());
        assertEquals(Color.BLUE, shown().getPixel(16, 16));
    }

    @Test
    public void decodesLocalColoursTransparencyDisposalAndInterlace() {
        // Loaded by absolute path; the assertion messages name the decoding rule each pixel
        // checks.
        image.Picture(new File("src/test/data/rules.gif").getAbsolutePath());
        assertEquals(Color.RED, shown().getPixel(0, 0));
        image.SeekTo(100);
        assertEquals("transparent over kept frame", Color.RED, shown().getPixel(1, 1));
        assertEquals("local colour table", Color.YELLOW, shown().getPixel(6, 6));
        image.SeekTo(200);
        assertEquals(Color.GREEN, shown().getPixel(1, 1));
        image.SeekTo(300);
        assertEquals("restored to background", Color.TRANSPARENT, shown().getPixel(1, 1));
        int[] rows = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
                Color.WHITE};
        // Column 6 crosses the eight rows that an interlaced image stores out of order.
        for (int y = 0; y < 8; y++) {
            assertEquals("interlaced row " + y, rows[y], shown().getPixel(6, y));
        }
    }
}
