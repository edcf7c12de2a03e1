/*
 * Draws a bookshelf grid: a background bitmap tiled over the visible area, then a vignette pinned
 * to the top of the viewport, then the grid's children from the PagedDragDropGrid base.
 * setBackground caches the bitmap sizes that dispatchDraw uses. The adapter is also kept as a
 * typed field so deregisterProgressReceivers can reach it, which means setAdapter must be called
 * first.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.pageddragdropgrid.PagedDragDropGrid;

public class LibraryShelfView extends PagedDragDropGrid implements AdapterView.OnItemClickListener {
    private static final String TAG = "EvtetecLibraryShelfView";
    
    /** The image to display as the background to the bookshelf */
    private Bitmap mBackground;
    /** The image to display as the vignette overlay on the shelf */
    private Bitmap mVignette;
    
    LibraryShelfAdapter adapter;
    
    /**
     * Dimensions of the shelf background and the vignette overlay.
     */
    private int mShelfWidth, mShelfHeight, mVignetteHeight;

    public LibraryShelfView(Context ctx,AttributeSet attrs) {
        super(ctx, attrs);
        // Focus and clicks on the shelf itself are disabled.
        setFocusableInTouchMode(false);
        setClickable(false);
        Bitmap background = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wallpaper_vertical);
        Bitmap vignette = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.vignette_shelf);
        setBackground(background,vignette);
        setFocusable(false);
    }
    
    public void setAdapter(LibraryShelfAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }
    
    public void deregisterProgressReceivers() {
        adapter.deregisterProgressListener();
    }

    /**
     * Helper method to set the background image and its vignette overlay.
     */
    public void setBackground(Bitmap background, Bitmap vignette) {
        // Replaced bitmaps are recycled, so callers must not reuse a bitmap they passed in
        // earlier.
        if (mBackground != null) {
            mBackground.recycle();
        }
        if (mVignette != null) {
            mVignette.recycle();
        }
        mBackground = background;
        mVignette = vignette;
        
        mVignetteHeight = vignette.getHeight();
        mShelfWidth = background.getWidth();
        mShelfHeight = background.getHeight();
    }
    
    protected void onItemClick(int position) {
        Log.v(TAG, "Book: " + position);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int bitmapWidth = mShelfWidth;
        int bitmapHeight = mShelfHeight;
        
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        
        Rect clipRect = new Rect();
        canvas.getClipBounds(clipRect);
        
        Bitmap bitmap = mBackground;
        
        // Tiles step by the bitmap size from the origin, and the loop bounds are widened by the
        // clip offset so scrolled areas are still covered. Rows that end above the clip top are
        // skipped: with 400-pixel tiles and a clip top of 900, rows 0 and 400 are skipped and
        // drawing starts at 800.
        for(int x = 0; x < canvasWidth + clipRect.left; x += bitmapWidth) {
            for(int y = 0; y < canvasHeight + clipRect.top; y += bitmapHeight) {
                if(y + bitmapHeight < clipRect.top) {
                    continue;
                }
                canvas.drawBitmap(bitmap, (float)x, (float)y, null);
            }
        }
        
        // The vignette is raised by a fixed fraction of its own height and drawn at the scroll
        // offset, so it stays at the top of the viewport; a 1000-pixel-tall vignette is raised 82
        // pixels.
        int vignetteYPos = (int)(0.08274647887323944 * mVignetteHeight);
        canvas.drawBitmap(mVignette, 0f, (float)(getScrollY() - vignetteYPos), null);
        
        // Children are drawn last, so they appear over the background and vignette.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.v(TAG, "here" + v.getId());
    }

    
}
