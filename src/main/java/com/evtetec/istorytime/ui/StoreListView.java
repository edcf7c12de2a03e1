/*
 * Draws a tiled shelf background behind a list's rows. The constructor decodes the tile once,
 * downsampled and scaled to the screen width, and caches its size. dispatchDraw then paints a grid
 * of copies, shifted by the scroll position, before ListView draws the rows on top. setAdapter
 * keeps the adapter so drawing can ask it for that shift.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtetec.istorytime.R;

public class StoreListView extends ListView {
	Bitmap storeBackground;
	StoreListingAdapter adapter;
	int mShelfWidth;
	int mShelfHeight;

	public StoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Load shelf background
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		if (UIUtils.getBitmapInputShareable())
			options.inInputShareable = true;

		// The first decode only reads the image size so the sample size can be chosen before any
		// pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.white_tile_background, options);

		final int shelfWidth = options.outWidth;

		Point p = UIUtils.getScreenSize(context);
		// Example: a 1440-wide tile on a 720-wide screen gives ratio 2.0 and inSampleSize 2. A
		// ratio below 0.5 rounds to 0, which BitmapFactory treats as 1.
		float ratio = (float) shelfWidth / p.x;
		options.inSampleSize = Math.round(ratio);

		Log.v("EvtetecStoreListView", "ORIG SHELF SIZE: " + options.outWidth + ", " + options.outHeight + ", " + ratio + ", "
				+ options.inSampleSize);

		options.inJustDecodeBounds = false;
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.white_tile_background, options);
		// Width is stretched to the screen width while the height stays at the decoded height.
		storeBackground = Bitmap.createScaledBitmap(temp, p.x, (int) (1.0 / ratio * options.outHeight * ratio), true);

		mShelfWidth = storeBackground.getWidth();
		mShelfHeight = storeBackground.getHeight();
		Log.v("EvtetecStoreListView", "SHELF SIZE: " + mShelfWidth + ", " + mShelfHeight);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		final int shelfWidth = mShelfWidth;
		final int shelfHeight = mShelfHeight;

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		
		Rect r = new Rect();
		canvas.getClipBounds(r);

		final Bitmap background = storeBackground;

		final int count = getChildCount();
		
		final int offset = getFirstVisiblePosition();
		
		View v = getChildAt(0);
		
		// With no children, tiling starts at 0.
		int top = (count > 0) ? v.getTop() : 0;
		
		if (adapter != null)
			top -= adapter.getVerticalPosition(offset);
		
		// Tile the background across the visible area, shifted by the scroll position
		for (int x = 0; x < r.left + width; x += shelfWidth) {
			for (int y = top; y < r.top + height; y += shelfHeight) {
				// Skips tiles that end above the clip rectangle.
				if (y + shelfHeight >= r.top)
					canvas.drawBitmap(background, x, y, null);
			}
		}

		// Drawn last so the rows paint over the background.
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter that is not a StoreListingAdapter throws ClassCastException here.
		this.adapter = (StoreListingAdapter) adapter;
	}

	/**
	 * Tiles from the view's origin with no scroll shift, covering the view's own width and height.
	 */
	protected void dispatchDraw3(Canvas canvas) {
		final int count = getChildCount();
		final int top = (count > 0) ? getChildAt(0).getTop() : 0;
		final int offset = 0;
		final int availableScrollHeight = top - offset;

		final int shelfWidth = storeBackground.getWidth();
		final int shelfHeight = storeBackground.getHeight();

		final int width = getWidth();
		final int height = getHeight();

		final Bitmap background = storeBackground;

		for (int x = 0; x < width; x += shelfWidth) {
			for (int y = 0; y < height; y += shelfHeight) {
				canvas.drawBitmap(background, x, y, null);
			}
		}

		super.dispatchDraw(canvas);
	}
}
