/*
 * Translation that can be paused and held near its end, implementing PausableAnimation.
 */
package com.evtetec.istorytime.ui;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class PausableTranslateAnimation extends TranslateAnimation implements PausableAnimation {
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;
    private long mEndOffset = 0;
    
    public PausableTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta,float toYDelta) {
        super(fromXDelta,toXDelta,fromYDelta,toYDelta);
    }
    
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // Pausing freezes progress by moving the start time forward by however long the pause
        // lasts, measured from the elapsed time caught on the first paused frame.
        if(mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if(mPaused) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        if(mEndOffset > 0) {
            long elapsed = (currentTime - getStartTime());
            if(elapsed >= getDuration() + getStartOffset() && elapsed < getDuration() + getStartOffset() + mEndOffset) {
                // Evaluating one millisecond before the end keeps normalized time below 1, so the
                // base class keeps returning true during the hold.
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
        // Clearing the captured time makes each pause record a fresh elapsed value.
        mElapsedAtPause = 0;
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
    }
}
