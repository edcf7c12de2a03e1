/*
 * Alpha fade that can be frozen mid-run and can hold near its end for an extra delay.
 */
package com.evtetec.istorytime.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class PausableAlphaAnimation extends AlphaAnimation implements PausableAnimation{
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;
    private long mEndOffset = 0;
    
    public PausableAlphaAnimation(float fromAlpha, float toAlpha) {
        super(fromAlpha,toAlpha);
    }
    
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // While paused, the start time is pushed forward on each frame so that elapsed time stays
        // at the value captured on the first paused frame. After resume, the shifted start time
        // makes the fade continue from that point.
        if(mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if(mPaused) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        // Inside the end-offset window the fade is evaluated 1 ms before its end, so it keeps
        // reporting itself as running.
        if(mEndOffset > 0) {
            long elapsed = (currentTime - getStartTime());
            if(elapsed >= getDuration() + getStartOffset() && elapsed < getDuration() + getStartOffset() + mEndOffset) {
                return super.getTransformation(getStartTime() + getStartOffset() + getDuration() - 1, outTransformation);
            }
        }
        
        return super.getTransformation(currentTime, outTransformation);
    }
    
    @Override
    public void setEndOffset(long endOffset) {
        mEndOffset = endOffset;
    }

    @Override
    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
    }
}
