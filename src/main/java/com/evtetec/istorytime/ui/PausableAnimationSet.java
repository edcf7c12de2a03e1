/*
 * Animation set that forwards pause and resume to each child implementing PausableAnimation; other
 * children keep running, and the end offset is ignored.
 */
package com.evtetec.istorytime.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class PausableAnimationSet extends AnimationSet implements PausableAnimation {
    public PausableAnimationSet(boolean shareInterpolator) {
        super(shareInterpolator);
    }
    
    @Override
    public void pause() {
        // Children are checked on every call, so animations added after a pause are not paused
        // until pause runs again.
        for(Animation a : getAnimations()) {
            if(a instanceof PausableAnimation) {
                ((PausableAnimation)a).pause();
            }
        }
    }

    @Override
    public void resume() {
        for(Animation a : getAnimations()) {
            if(a instanceof PausableAnimation) {
                ((PausableAnimation)a).resume();
            }
        }
    }
    
    /**
     * Note: Does not affect this animation set or any of its animation children.
     */
    @Override
    public void setEndOffset(long endOffset) {
    }
    
    @Override
    public void addAnimation(Animation a) {
        super.addAnimation(a);
    }
}
