/*
 * Launches Screen1 under Robolectric and checks that the packaged GIF shows its first frame, red
 * at the centre pixel, and is already playing.
 */
package com.example.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Screen1Test {
    @Test
    public void startsShowingThePackagedGifPlaying() {
        // setup takes the activity through creation and resume, so onCreate has run.
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        ImageView view = (ImageView) screen.animationImage.getView();

        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(16, 16));
        assertTrue(screen.animationImage.Playing());
    }
}
