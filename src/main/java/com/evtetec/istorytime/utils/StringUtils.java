package com.evtetec.istorytime.utils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * The drawable name of an animation frame: the scheme with the frame number put in for its
	 * "%d" (for example "robin_walk_%d" gives "robin_walk_3").
	 */
	public static String buildFileName(int frameIndex, String imageScheme) {
		return String.format(imageScheme, frameIndex);
	}
}
