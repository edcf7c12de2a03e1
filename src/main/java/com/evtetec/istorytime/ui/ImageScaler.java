/*
 * Static helpers that decode drawable resources at their raw pixel size and resize bitmaps by a
 * factor. The factor getters measure a resource or bitmap against a target: the screen height, a
 * target area, or a count of copies. The loaders then pass that factor to scaleBitmap, which
 * builds the resized copy with a matrix. Decoding can optionally use RGB_565, which stores no
 * alpha and takes two bytes per pixel instead of four.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ImageScaler {
    /**
     * Takes the height for FIT_TO_HEIGHT and the width for any other side, then truncates the
     * product. A 400 px wide bitmap at 0.25 gives 100.
     */
    public static int getPercantagedSize(Context c, Bitmap b, float percentage, ScaleType side) {
        int sum = 0;
        if (side == ScaleType.FIT_TO_HEIGHT) {
            sum = b.getHeight();
        } else {
            sum = b.getWidth();
        }
        return (int) ((float) sum * percentage);
    }

    public enum ScaleType {
        FIT_TO_WIDTH,
        FIT_TO_HEIGHT
    }
	
	/**
	 * Maps the background's height onto the screen height. For example, a 1080 px screen over a
	 * 720 px background gives 1.5. The background is decoded at its raw pixel size, as dynamicScale
	 * decodes the bitmap that the factor scales.
	 */
	public static float getDynamicScaleFactor(Context c, DisplayMetrics screenDimension, int backgroundResource, int bitmapResource) {
		//original image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap background = BitmapFactory.decodeResource(c.getResources(), backgroundResource, options);
		Point backgroundDimension = new Point(background.getWidth(), background.getHeight());
		
		//Calculate scaleFactor
		float scaleFactor = (float)screenDimension.heightPixels / backgroundDimension.y;
		
		return scaleFactor;
	}
	
	public static Bitmap dynamicScale(Context c, DisplayMetrics screenDimension, int backgroundResource, int bitmapResource, boolean optimizeToRGB565) {
		//original image size
		BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the decoder does not resize for screen density, so the factor from
        // getDynamicScaleFactor applies to the true pixel size.
        options.inScaled = false;

        if (optimizeToRGB565) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
		Bitmap bm = BitmapFactory.decodeResource(c.getResources(), bitmapResource, options);
		
		
		// The bitmap is scaled by the same factor that fits the background to the screen height,
		// so the two keep their relative size.
		float scaleFactor = getDynamicScaleFactor(c, screenDimension, backgroundResource, bitmapResource);
		
		return scaleBitmap(bm, scaleFactor, true);
	}

	public static float getFittingScaleFactor(Context c, int resourceID, int count, int margin, Point targetArea, ScaleType scaleType) {

		//original image size
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

		Bitmap bm = BitmapFactory.decodeResource(c.getResources(), resourceID, options);

		// The span is count copies side by side plus one margin. A 100 by 60 image with count 3
		// and margin 20 gives 320 by 200.
		Point sourceDimensions = new Point(((bm.getWidth() * count) + margin),
				((bm.getHeight() * count) + margin));

		//Calculate scaleFactor
		int sourceSide = 0;
		int targetSide = 0;

        if (scaleType == ScaleType.FIT_TO_WIDTH) {
            sourceSide = sourceDimensions.x;
            targetSide = targetArea.x;
        } else {
            sourceSide = sourceDimensions.y;
            targetSide = targetArea.y;
        }

        // The bitmap is decoded only to measure it, so it is recycled before the ratio is
        // returned. With a 640 px target width and a 320 px span, FIT_TO_WIDTH gives 2.0.
        bm.recycle();
		return (float)targetSide / (float)sourceSide;
	}

	public static Bitmap scaleToFitBitmap(Bitmap bm, Point targetDimensions, boolean optimizeToRGB565) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		if (true == optimizeToRGB565) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		//original image size

		Point sourceDimensions = new Point(bm.getWidth(), bm.getHeight());

		//Calculate scaleFactor
		float scaleFactorX = (float)targetDimensions.x / (float)bm.getWidth();
		float scaleFactorY = (float)targetDimensions.y / (float)bm.getHeight();
		// Taking the smaller factor keeps the aspect ratio and makes both sides fit. For example,
		// 200 by 100 into 400 by 400 gives factors 2 and 4, so the factor is 2 and the result is
		// 400 by 200.
		float scaleFactor = scaleFactorX < scaleFactorY ? scaleFactorX : scaleFactorY;
		return scaleBitmap(bm, scaleFactor, optimizeToRGB565);
	}

	/**
	 *
	 * @param scaleFactor Desired Scale Factor
	 * @param bmpResource drawable resource id
	 * @param optimizeToRGB565 set to true if source image does not have transparency
	 * @return scaled Bitmap
	 */
	public static Bitmap getScaledBitmap(Context c, float scaleFactor, int bmpResource, boolean optimizeToRGB565) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
		
		if (true == optimizeToRGB565) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;	
		}
		
		Bitmap bm = BitmapFactory.decodeResource(c.getResources(), bmpResource, options);
		return scaleBitmap(bm, scaleFactor, optimizeToRGB565);
	}

    public static Bitmap getBitmapFromResource(Context c, int bmpResource, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // A null config leaves the decoder's default pixel format.
        if (null != config) {
            options.inPreferredConfig = config;
        }

        return BitmapFactory.decodeResource(c.getResources(), bmpResource, options);

    }

	public static Bitmap scaleBitmap(Bitmap bm, float scaleFactor, boolean optimizeToRGB565) {
		Bitmap resizedBitmap = bm;
		
		
		// A factor of exactly 1 returns the same bitmap instance instead of a copy.
		if (scaleFactor != 1.0f) {
			int width = bm.getWidth();
	    	int height = bm.getHeight();
	    	
	    	int newWidth = (int)((float)width * scaleFactor);
	    	int newHeight = (int)((float)height * scaleFactor);
	    	
	    	
	    	// The per-axis scales are recomputed from the truncated sizes so the output lands on
	    	// whole pixels. A 101 px width at 0.5 truncates to 50, giving a scale of 50/101.
	    	float scaleWidth = ((float) newWidth) / width;
	    	float scaleHeight = ((float) newHeight) / height;
	    	
	    	Matrix matrix = new Matrix();
	    	matrix.postScale(scaleWidth, scaleHeight);

	    	// The source bitmap is left untouched and returned to nobody; filtering is on for
	    	// smoother resampling.
	    	resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}
		
    	
		return resizedBitmap;
	}
	
	
}
