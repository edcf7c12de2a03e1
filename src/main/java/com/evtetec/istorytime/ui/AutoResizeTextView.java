/*
 * Shrinks the text in 1 px steps from maxTextSize until a StaticLayout of the text, at the view's
 * inner width, is no taller than its inner height. Changing the text or the maximum sets
 * needsResize, and the next onLayout then refits before the base class lays out. A change in the
 * view's bounds also refits.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, from a maximum down, until the text fits its height.
 */
public class AutoResizeTextView extends TextView {
    /**
     * Floor in px. The loop stops on reaching it without measuring at this size, so text that does
     * not fit at 9 px is set to 8 px unmeasured.
     */
    private static final float MIN_TEXT_SIZE = 8;
    private float maxTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        // The starting maximum is the size the view was built with, in px.
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /** Largest text size in px. */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Both sizes are the inner box: the bounds less the compound padding, which covers
            // padding plus any compound drawables.
            fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fitText(int width, int height) {
        CharSequence text = getText();
        // Returns before clearing needsResize, so a view that has no size yet retries at its next
        // layout.
        if (width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }
        needsResize = false;
        // Measures with a copy of the paint, so the trial sizes never touch the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // With a maximum of 24 and text that first fits at 21, sizes 24, 23, 22 and 21 are tried
        // and the loop breaks at 21.
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height) {
                break;
            }
            size -= 1;
        }
        // Only calls setTextSize when the size really differs.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE));
        }
    }
}
