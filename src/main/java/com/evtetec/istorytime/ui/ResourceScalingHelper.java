/*
 * Computes scale factors between a source size and a destination size, often the default display,
 * and applies them to dimensions and to bitmap decoding. Per-axis factors are destination divided
 * by source. getScaling with a ScaleType collapses the two factors into one, and the scale
 * overloads multiply sizes by it and truncate. getScaledBitmapResource decodes a drawable already
 * shrunk by that factor, and getBitmapResourceOptions reads a resource's dimensions without
 * building the bitmap.
 */
package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;

public class ResourceScalingHelper {
    
    /*
     *  The scaling factor for being able to do easy fractional pixel dpi scaling
     */
    public static final int RESOURCE_DENSITY = 1000;
    
    /**
     * Picks how the x and y factors merge into one uniform factor; FIT_SYMMETRIC takes the smaller
     * and FILL_SYMMETRIC the larger.
     */
    public static enum ScaleType {
        WIDTH,      // Preserve the width based on relative size
        HEIGHT,     // Preserve the height based on relative size
        FIT_SYMMETRIC,     // Fit the target within the source when scaled relative to each other
        FILL_SYMMETRIC,    // Fill the target with the source, expanding boundaries when necessary
    };
    
    private ResourceScalingHelper() {
        // Don't do this
    }
    
    public static DisplayMetrics getDisplayMetrics(Activity source) {
        DisplayMetrics result = new DisplayMetrics();
        
        // Fills in the metrics of the default display; widthPixels and heightPixels serve as the
        // destination size.
        source.getWindowManager().getDefaultDisplay().getMetrics(result);
        return result;
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, Activity destination, ScaleType symmetric) {
        DisplayMetrics result = getDisplayMetrics(destination);
        return scale(sourceWidth, sourceHeight, result.widthPixels, result.heightPixels,symmetric);
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, int destinationWidth, int destinationHeight, ScaleType symmetric) {
        PointF scaling = getScaling(sourceWidth, sourceHeight, destinationWidth, destinationHeight);
        return scale(sourceWidth, sourceHeight, scaling.x, scaling.y, symmetric);
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, PointF scaling, ScaleType symmetric) {
        return scale(sourceWidth, sourceHeight, scaling.x, scaling.y, symmetric);
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, float xScaling,float yScaling, ScaleType symmetric) {
        Point result = new Point();
        // Using one factor for both axes keeps the aspect ratio, unlike the overload that takes
        // two factors without a ScaleType.
        float combinedScaling = getScaling(xScaling, yScaling,symmetric);
        
        result.x = scale(sourceWidth, combinedScaling);
        result.y = scale(sourceHeight, combinedScaling);
        
        return result;
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, float combinedScaling) {
        Point result = new Point();
        result.x = scale(sourceWidth, combinedScaling);
        result.y = scale(sourceHeight, combinedScaling);
        return result;
    }
    
    public static float getScaling(int sourceWidth, int sourceHeight, Activity destination, ScaleType symmetric) {
        DisplayMetrics dm = getDisplayMetrics(destination);
        float xScaling = getScaling(sourceWidth, dm.widthPixels);
        float yScaling = getScaling(sourceHeight, dm.heightPixels);
        return getScaling(xScaling, yScaling, symmetric);
    }
    
    public static PointF getScaling(int sourceWidth, int sourceHeight, Activity destination) {
        DisplayMetrics dm = getDisplayMetrics(destination);
        return getScaling(sourceWidth, sourceHeight, dm.widthPixels, dm.heightPixels);
    }
    
    public static PointF getScaling(int sourceWidth, int sourceHeight, int destinationWidth, int destinationHeight) {
        // The x factor comes from the widths and the y factor from the heights, each as
        // destination over source.
        PointF result = new PointF(getScaling(sourceWidth, destinationWidth),getScaling(sourceHeight, destinationHeight));
        return result;
    }
    
    public static float getScaling(PointF scaling, ScaleType symmetric) {
        return getScaling(scaling.x, scaling.y, symmetric);
    }
    
    public static float getScaling(int sourceWidth, int sourceHeight, int destinationWidth, int destinationHeight, ScaleType symmetric) {
      return getScaling(getScaling(sourceWidth, destinationWidth),getScaling(sourceHeight, destinationHeight),symmetric);
    }

    /**
     * Example: fitting source 800x600 into 1280x720 gives factors 1.6 and 1.2. FIT_SYMMETRIC picks
     * 1.2, giving 960x720 inside the target, while FILL_SYMMETRIC picks 1.6, giving 1280x960,
     * which covers it. A null type throws from the switch.
     */
    public static float getScaling(float xScaling, float yScaling, ScaleType symmetric) {
        float result = 1.0f;
        switch(symmetric) {
            case WIDTH:
                result = xScaling;
                break;
            case HEIGHT:
                result = yScaling;
                break;
            case FIT_SYMMETRIC:
                result = xScaling > yScaling ? yScaling : xScaling;
                break;
            case FILL_SYMMETRIC:
                result = xScaling < yScaling ? yScaling : xScaling;
                break;
            default:
                
        }
        return result; 
    }

    public static float getScaling(int sourceWidth, int destinationWidth) {
        // A zero source size yields an infinite or NaN factor from the float division.
        return ((float)destinationWidth) / ((float)sourceWidth);
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, PointF scaling) {
        return scale(sourceWidth, sourceHeight, scaling.x, scaling.y);
    }
    
    public static Point scale(int sourceWidth, int sourceHeight, float xScaling, float yScaling) {
        // The axes scale independently here, so unequal factors change the aspect ratio.
        return new Point(scale(sourceWidth, xScaling),scale(sourceHeight,yScaling));
    }
    
    public static int scale(int sourceWidth, float scaling) {
        // The cast truncates toward zero: 333 at 0.5 gives 166.
        return (int)(sourceWidth * scaling);
    }
    
    public static Bitmap getScaledBitmapResource(Context ctx, PointF scaling, int resource, ScaleType symmetric) {
        float combinedScaling = getScaling(scaling,symmetric);
        Bitmap result = getScaledBitmapResource(ctx,combinedScaling,resource);
        
        return result;
    }
    
    public static Bitmap getScaledBitmapResource(Context ctx, float combinedScaling, int resource) {
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        
        // At 1.0 or above, the resource loads at its stored pixel size with no enlargement; only
        // shrinking is done by the decoder.
        if(combinedScaling >= 1.0f) {
            // If we`re scaling up, or staying constant then load the bitmap without density scaling
            bmpOptions.inScaled = false;
        }else {
            bmpOptions.inScaled = true;
            // The decoder scales by inTargetDensity over inDensity, so a factor of 0.75 gives
            // 750/1000 and a 1200-pixel-wide resource decodes to 900. The factor is kept to three
            // decimals.
            bmpOptions.inDensity = RESOURCE_DENSITY;
            
            float targetDensity = combinedScaling * RESOURCE_DENSITY;
            bmpOptions.inTargetDensity = (int)targetDensity;
        }
        // RGB_565 stores two bytes per pixel and has no alpha channel, so any transparency in the
        // resource is lost.
        bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap result = BitmapFactory.decodeResource(ctx.getResources(), resource, bmpOptions);
        return result;
    }
    
    public static BitmapFactory.Options getBitmapResourceOptions(Context ctx, int resource) {
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // Only the bounds are decoded, so the returned options carry outWidth, outHeight and the
        // MIME type without allocating pixel memory.
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), resource,bmpOptions);
        
        return bmpOptions;
    }
    
}
