/*
 * Scale animation with the same pause and end-hold behaviour as the alpha and translate variants.
 */
package com.evtetec.istorytime.ui;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class PausableScaleAnimation extends ScaleAnimation implements PausableAnimation {
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;
    private long mEndOffset = 0;
    
    public PausableScaleAnimation(float fromX, float toX, float fromY,float toY,int pivotXType,float pivotXValue,int pivotYType,float pivotYValue) {
        super(fromX,toX,fromY,toY,pivotXType,pivotXValue,pivotYType,pivotYValue);
    }
    
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // The first frame after pause captures the elapsed time, and later paused frames reset the
        // start time from it, which freezes progress. Resume keeps the shifted start time.
        if(mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if(mPaused) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        if(mEndOffset > 0) {
            long elapsed = (currentTime - getStartTime());
            // Example: duration 500, start offset 0, end offset 200; for elapsed 500 to 699 the
            // transformation is taken at 499 ms, so it stays running and holds that frame, then
            // ends at 700.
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
