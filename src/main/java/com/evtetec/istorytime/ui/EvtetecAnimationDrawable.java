package com.evtetec.istorytime.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evtetec.istorytime.book.data.actions.PlayAnimationAction;

/**
 * Frame animation with a start delay and a pass count that can be paused inside the delay or
 * mid-frame and resumed from the same point. Frames are stepped on the main looper, so it runs
 * with or without a view to draw on. A one-shot animation reports its end to its owner.
 */
public class EvtetecAnimationDrawable extends AnimationDrawable {
    private final PlayAnimationAction owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int repeat;
    private int delay;
    // The frame on screen, -1 before the first step.
    private int frame = -1;
    private int passes;
    private boolean running;
    private boolean paused;
    private long nextStepAt;
    private long remaining;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };

    public EvtetecAnimationDrawable(PlayAnimationAction owner) {
        this.owner = owner;
    }

    /** Number of passes of a one-shot animation; 0 and 1 both play it once. */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /** Time in ms between start() and the first frame. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public void start() {
        handler.removeCallbacks(step);
        frame = -1;
        passes = 0;
        paused = false;
        running = true;
        schedule(Math.max(delay, 0));
    }

    @Override
    public void stop() {
        handler.removeCallbacks(step);
        running = false;
        paused = false;
    }

    /** Stops and rewinds to the first frame. */
    public void reset() {
        stop();
        frame = -1;
        if (getNumberOfFrames() > 0) {
            selectDrawable(0);
        }
    }

    /** Freezes the animation where it is, in the delay or mid-frame. */
    public void pause() {
        if (running && !paused) {
            paused = true;
            handler.removeCallbacks(step);
            remaining = Math.max(nextStepAt - SystemClock.uptimeMillis(), 0);
        }
    }

    /** Continues a paused animation with the time that was left; does nothing otherwise. */
    public void resume() {
        if (running && paused) {
            paused = false;
            schedule(remaining);
        }
    }

    /** False while paused or once a one-shot animation has ended. */
    @Override
    public boolean isRunning() {
        return running && !paused;
    }

    /**
     * Stops and recycles the frames' bitmaps. With keepCurrentFrame the frame on screen is kept and
     * returned so it can stay on the view; otherwise everything is recycled and null returned.
     */
    public Drawable recycle(boolean keepCurrentFrame) {
        stop();
        Drawable kept = null;
        if (keepCurrentFrame && getNumberOfFrames() > 0) {
            kept = getCurrent() != null ? getCurrent() : getFrame(0);
        }
        for (int i = 0; i < getNumberOfFrames(); i++) {
            Drawable d = getFrame(i);
            if (d != kept && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null && !b.isRecycled() && (kept == null || b != ((BitmapDrawable) kept).getBitmap())) {
                    b.recycle();
                }
            }
        }
        return kept;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // AnimationDrawable rewinds on visibility changes; the frame stepped here stays on screen.
        if (frame >= 0) {
            selectDrawable(frame);
        }
        return changed;
    }

    private void schedule(long ms) {
        nextStepAt = SystemClock.uptimeMillis() + ms;
        handler.postAtTime(step, nextStepAt);
    }

    private void nextFrame() {
        int count = getNumberOfFrames();
        int next = frame + 1;
        if (count == 0 || next >= count) {
            passes++;
            if (count == 0 || (isOneShot() && passes >= Math.max(repeat, 1))) {
                running = false;
                if (owner != null) {
                    owner.actionComplete();
                }
                return;
            }
            next = 0;
        }
        frame = next;
        selectDrawable(frame);
        invalidateSelf();
        schedule(getDuration(frame));
    }
}
