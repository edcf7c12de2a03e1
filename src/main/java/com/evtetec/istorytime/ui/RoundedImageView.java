/*
 * Clips an ImageView's drawing to a rounded rectangle that follows the image as it is actually
 * placed. Scaled or letterboxed images therefore get their corners cut on the picture, not on the
 * view. A radius of 0 or less, or having no drawable, draws as a plain ImageView.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private float cornerRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius <= 0 || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        // The corners are cut on the image as drawn, inside the padding.
        bounds.set(getDrawable().getBounds());
        // The image matrix maps the drawable bounds to where the scale type puts them. ImageView
        // draws them shifted by the padding, hence the offset.
        getImageMatrix().mapRect(bounds);
        bounds.offset(getPaddingLeft(), getPaddingTop());
        // Trims the rectangle to the content box, so a cropped image gets its rounded corners at
        // the view's inner edges.
        bounds.intersect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        clip.reset();
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Saving and restoring keeps the clip from reaching anything drawn on the canvas after
        // this view.
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
