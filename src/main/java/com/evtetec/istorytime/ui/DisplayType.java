/*
 * Sorts a width-to-height ratio into one of four screen-shape buckets, each tagged with a
 * reference aspect ratio.
 */
package com.evtetec.istorytime.ui;

public enum DisplayType {
    PORTRAIT_SHORT(0.75),
    PORTRAIT_LONG(0.5625),
    LANDSCAPE_NARROW(1.3333333333333333),
    LANDSCAPE_WIDE(1.7777777777777777);

    double aspectRatio;

    DisplayType(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public static DisplayType getClosestDisplayType(int width, int height) {
        double ratio = (double)width / (double)height;

        // Example: 1080 by 1920 gives 0.5625, which is below 0.62625, so PORTRAIT_LONG. A zero
        // height gives Infinity or NaN, and both fall through to LANDSCAPE_WIDE.
        return (ratio < 0.62625 ? PORTRAIT_LONG :
            (ratio < 1.0 ? PORTRAIT_SHORT :
                (ratio < 1.555555555 ? LANDSCAPE_NARROW : LANDSCAPE_WIDE)));

    }

}
