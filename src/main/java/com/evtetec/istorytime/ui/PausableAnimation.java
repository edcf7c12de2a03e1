/*
 * Freeze, resume, or hold an animation near its end.
 */
package com.evtetec.istorytime.ui;

public interface PausableAnimation {
    public void pause();
    public void resume();
    public void setEndOffset(long endOffset);
}
