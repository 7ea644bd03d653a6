/*
 * Holds decoded frames and their delays and steps through them with delayed posts on the main
 * looper, with one pending step at a time. setBytes loads a picture and shows frame 0, and init
 * copies the file's loop count into the count in use. startAnimation, stopAnimation and seekTo
 * schedule or cancel the next step. When the last frame of the last allowed play has shown,
 * playback stops there, and a later start begins again from frame 0.
 */
package com.google.appinventor.components.runtime.util.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.appinventor.components.runtime.ComponentContainer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Shows a GIF and plays its frames on the main looper; any other picture is one still frame.
 */
public class GifImageView extends ImageView {
    public interface OnAnimationStart {
        void onAnimationStart();
    }

    public interface OnAnimationStop {
        void onAnimationStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };
    private OnAnimationStart onAnimationStart;
    private OnAnimationStop onAnimationStop;

    /**
     * Empty until the first successful setBytes, so start and seek do nothing before then.
     */
    private List<Bitmap> frames = Collections.emptyList();
    private List<Integer> delays = Collections.emptyList();
    private int fileLoopCount;
    /** -1 repeats forever, n plays once and then n more times. */
    private int loopCount;
    /**
     * Replays already begun in the current run, compared with loopCount when the last frame ends.
     */
    private int loopsPlayed;
    private int frame;
    private boolean animating;
    /**
     * Set when the loops run out, so the next start rewinds to frame 0 instead of resuming on the
     * last frame.
     */
    private boolean ended;

    public GifImageView(ComponentContainer container) {
        super(container.$context());
    }

    public void setOnAnimationStart(OnAnimationStart onAnimationStart) {
        this.onAnimationStart = onAnimationStart;
    }

    public void setOnAnimationStop(OnAnimationStop onAnimationStop) {
        this.onAnimationStop = onAnimationStop;
    }

    /** Loads a GIF, or any picture BitmapFactory reads, and shows its first frame. */
    public void setBytes(byte[] bytes) throws IOException {
        // A failure throws before any field is assigned, so the picture already shown stays.
        if (GifDecoder.isGif(bytes)) {
            GifDecoder decoder = new GifDecoder(bytes);
            frames = decoder.frames;
            delays = decoder.delays;
            fileLoopCount = decoder.loopCount;
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IOException("Not a picture");
            }
            frames = Collections.singletonList(bitmap);
            delays = Collections.singletonList(100);
            // A still picture plays once as a single frame.
            fileLoopCount = 0;
        }
        // Neither the running state nor loopCount changes here; loopCount takes the file's value
        // only when init runs.
        loopsPlayed = 0;
        ended = false;
        show(0);
    }

    /** Readies playback from the first frame, with the loop count that the file asks for. */
    public void init() {
        loopCount = fileLoopCount;
        loopsPlayed = 0;
        show(0);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void startAnimation() {
        if (frames.isEmpty() || animating) {
            return;
        }
        if (ended) {
            ended = false;
            loopsPlayed = 0;
            show(0);
        }
        animating = true;
        if (onAnimationStart != null) {
            onAnimationStart.onAnimationStart();
        }
        // Waits the full delay of the frame on screen, so resuming after a pause gives that frame
        // its whole time again.
        handler.postDelayed(nextFrame, delays.get(frame));
    }

    public void stopAnimation() {
        if (!animating) {
            return;
        }
        // Cancels the pending step, so the frame on screen stays.
        handler.removeCallbacks(nextFrame);
        animating = false;
        if (onAnimationStop != null) {
            onAnimationStop.onAnimationStop();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Milliseconds of one play. */
    public int getDuration() {
        int duration = 0;
        for (int delay : delays) {
            duration += delay;
        }
        return duration;
    }

    /** Shows the frame that is on screen at that time of one play; playback goes on from there. */
    public void seekTo(int ms) {
        if (frames.isEmpty()) {
            return;
        }
        int end = 0;
        int index = 0;
        // Finds the frame whose time window holds ms. With delays 100, 200 and 300, a time of 150
        // passes frame 0 and stops on frame 1, whose window ends at 300, and any time past 600
        // stops on the last frame.
        while (index < frames.size() - 1 && ms >= end + delays.get(index)) {
            end += delays.get(index++);
        }
        show(index);
        ended = false;
        if (animating) {
            handler.removeCallbacks(nextFrame);
            // Waits only the rest of the frame's window, 150 ms in the example, and nothing when
            // ms lies past the end.
            handler.postDelayed(nextFrame, Math.max(0, end + delays.get(index) - ms));
        }
    }

    private void showNextFrame() {
        if (frame + 1 < frames.size()) {
            show(frame + 1);
        } else if (loopCount < 0 || loopsPlayed < loopCount) {
            loopsPlayed++;
            show(0);
        } else {
            // The last frame stays on screen.
            ended = true;
            stopAnimation();
            return;
        }
        handler.postDelayed(nextFrame, delays.get(frame));
    }

    private void show(int index) {
        frame = index;
        setImageBitmap(frames.get(index));
    }
}
