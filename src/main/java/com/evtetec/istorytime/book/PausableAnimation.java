/*
 * Plays a frame animation on an ImageView with an initial delay, a repeat count and pause/resume
 * support. play schedules or starts the frames and reports completion to the AnimationAction
 * straight away, once until setTarget or recycle clears the flag. pause keeps the remaining delay
 * or, once frames are showing, swaps in a drawable that begins at the current frame, which the
 * next play starts from. Repeats and the final completion run from callbacks posted on the target
 * after the animation's length, so setTarget must come before play.
 */
package com.evtetec.istorytime.book;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.evtetec.istorytime.ui.EvtetecAnimationDrawable;

public class PausableAnimation {
    /**
     * play and the end-of-animation callback call actionComplete; getTargetLayer is only logged
     * here.
     */
    public interface AnimationAction {
        
        public abstract Handler getEventHandler();
        void actionComplete();
        String getTargetLayer();
    }

    private static final String TAG = "EvtetecPausableAnimation";
    private AnimationAction pageAction;
    private ImageView target;
    private EvtetecAnimationDrawable originalAnimation;
    private EvtetecAnimationDrawable activeAnimation;
    /**
     * Built by pause to start at the paused frame; null while the original frames are in use.
     */
    private EvtetecAnimationDrawable animationResume;
    private boolean actionComplete = false;
    /**
     * Set by play and reset to -1 by stop, recycle and the final completion callback; pause
     * measures elapsed time from it and isPlaying tests it.
     */
    private long startTime;
    /**
     * delayInMs is the delay still to wait and shrinks on pause; originalDelay restores it on
     * stop.
     */
    private int originalDelay;
    private int delayInMs;
    private int frameDuration;
    private int repeat;
    private boolean looping;
    private Drawable checkFrame;
    private Drawable currentFrame;
    private int frameIndex;
    // The start, end or repeat callback last posted on the target, which pause, stop and recycle
    // remove.
    private Runnable pending;

    public PausableAnimation(AnimationAction action, EvtetecAnimationDrawable orig, int fd, int delay, int repeat ) {
        originalAnimation = orig;
        pageAction = action;
        // A drawable that is not one-shot loops by itself, so no repeat or completion callback is
        // posted for it.
        looping = !originalAnimation.isOneShot();
        originalDelay = delay;
        delayInMs = delay;
        activeAnimation = originalAnimation;
        frameDuration = fd;
        this.repeat = repeat;
    }

    /**
     * Stops the drawable, cancels the pending callback, recycles the frame bitmaps and drops all
     * references; setTarget, pause and stop dereference the drawable, which is null afterwards.
     */
    public void recycle() {
        Log.d(TAG, "Recycling " + pageAction.getTargetLayer());
        startTime = -1;
        actionComplete = false;
        
        if( activeAnimation != null ) {
            activeAnimation.stop();
        }
        
        if( target != null ) {
            target.removeCallbacks(pending);
        }
        
        if( originalAnimation != null ) {
            for( int i = 0; i < originalAnimation.getNumberOfFrames(); i++ ) {
                Drawable frame = originalAnimation.getFrame(i);
                if (frame instanceof BitmapDrawable) {

                    ((BitmapDrawable) frame).getBitmap().recycle();
                    frame.setCallback(null);
                }
            }
            if( target != null  ) {
                target.setImageDrawable(null);
            }
        }
        target = null;
        originalAnimation = null;
        activeAnimation = null;
        animationResume = null;
    }
    
    public void setTarget( ImageView targetView ) {
        // Clearing the flag lets the next play report completion again.
        actionComplete = false;
        target = targetView;
        
        // setVisible(true, true) restarts the drawable from its first frame.
        activeAnimation.setVisible(true, true);
        target.setImageDrawable(activeAnimation);
        target.invalidate();
    }

    public void pause() {
        // Created empty and filled only when paused during the frame phase.
        animationResume = new EvtetecAnimationDrawable(null);
        activeAnimation.stop();
                
        currentFrame = activeAnimation.getCurrent();
        
        long now = System.currentTimeMillis(); 
        Log.d(TAG, "Paused in Delay: " + (now-startTime) + " " + delayInMs + " " + activeAnimation.isRunning() + " " + currentFrame);
        if( target != null )
            target.removeCallbacks(pending);
        // Elapsed time since play picks the phase. Example: with a 1000 ms delay, pausing after
        // 300 ms leaves 700 ms for the next play.
        if( (now-startTime)  >= delayInMs ) {

            
            Log.d(TAG, "Paused in action");
            // we're paused in the action!
            delayInMs = 0;
            for( int i = 0; i < originalAnimation.getNumberOfFrames(); i++ ) {
                checkFrame = activeAnimation.getFrame(i);
                Log.d(TAG,"Paused in action on frame " + i + "/" + originalAnimation.getNumberOfFrames());
                // Frames are matched by identity to find where the animation stopped.
                if( checkFrame == currentFrame ) {
                    frameIndex = i;
                    
                    int k;
                    // Example with frames 0–4 paused on 3: the resume drawable holds 3 and 4, then
                    // 0, 1 and 2 if looping, so it continues from the same spot.
                    for( k = frameIndex; k < activeAnimation.getNumberOfFrames(); k++ ) {
                        Drawable frame = activeAnimation.getFrame(k);
                        animationResume.addFrame(frame, frameDuration);
                    }
                    
                    if( looping ) {
                        for( k = 0; k < frameIndex; k++ ) {
                            Drawable frame = activeAnimation.getFrame(k);
                            animationResume.addFrame(frame, frameDuration);
                        }
                        animationResume.setOneShot(false);
                    }
                    
                    
                    activeAnimation = animationResume;
                    if( target != null ) {
                       
                        
                        target.setImageDrawable(activeAnimation);
                        target.invalidate();
                    }
                    break;
                } 
            }
        }
        else {
            // we're still in delay-phase! 
            delayInMs = delayInMs - (int) (now-startTime);
        }
    }

    public void play() {
        startTime = System.currentTimeMillis();
        
        Log.d(TAG, "Playing " + pageAction.getTargetLayer() + " delay=" + delayInMs + " repeat=" + repeat);
       
        // Zero or less starts at once; a delay is posted only when a target is set.
        if( delayInMs <= 0 ) {
            delayInMs = 0;
            Log.d(TAG, "Starting (nodelay) "  + pageAction.getTargetLayer());
            startAnimation();
        } else {
            if( target != null )
                target.postDelayed(pending = new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Starting (delayed) " + pageAction.getTargetLayer());
                        startAnimation();
                    }
                    
                }, delayInMs);
        }
        
        // Completion is reported when playback starts or is scheduled, not when the frames end, so
        // the page can move on without waiting.
        if( !actionComplete ) {
            actionComplete = true;
            Log.d(TAG, "action complete " + pageAction.getTargetLayer());
            pageAction.actionComplete();
        }

    }

    private void startAnimation() {
        // Uses the frame count of the drawable now active, so after a pause only the remaining
        // frames count; e.g. 5 frames of 100 ms give 500 ms.
        long animationLength = frameDuration * activeAnimation.getNumberOfFrames();
        
        activeAnimation.start();

        if (!looping) {
            // With repeat 0 or 1 there is a single pass, and its callback marks the animation as
            // no longer playing.
            if (repeat <= 1) {
                target.postDelayed(pending = new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "action complete (repeat) " + pageAction.getTargetLayer());
                        startTime = -1;
                        if (!actionComplete) {
                            actionComplete = true;
                            pageAction.actionComplete();
                        }
                    }

                }, animationLength);
            } else if (repeat > 0 || looping) {
                // Here repeat is above 1. Each pass lowers it by one and replays from the original
                // frames without delay, so repeat 3 gives three passes, the last taking the branch
                // above.
                target.postDelayed(pending = new Runnable() {

                    @Override
                    public void run() {
                        if (repeat > 0) {
                            repeat--;
                            delayInMs = 0;
                            Log.d(TAG, "action restarting (repeat=" + repeat + ") " + pageAction.getTargetLayer());
                            if (animationResume != null) {
                                activeAnimation = originalAnimation;
                                if (target != null) {
                                    target.setImageDrawable(activeAnimation);
                                    target.invalidate();
                                }
                                animationResume = null;
                            }
                            activeAnimation.setVisible(true, true);
                            play();
                        }
                    }

                }, animationLength);
            }
        }
    }

    /**
     * Cancels the pending callback and rewinds to the original drawable and full delay; the repeat
     * count is not restored.
     */
    public void stop() {
        if( target != null )
            target.removeCallbacks(pending);
        activeAnimation.stop();
        activeAnimation = originalAnimation;
        delayInMs = originalDelay;
        if( target != null )
            target.setImageDrawable(activeAnimation);
        startTime = -1;
    }

    /**
     * False before the first play, and after stop, recycle or the final completion callback.
     */
    public boolean isPlaying() {
        return startTime > 0;
    }

}
