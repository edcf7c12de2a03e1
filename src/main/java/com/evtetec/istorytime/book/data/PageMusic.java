/*
 * Holds a page's music file name and loop flag; a null object leaves the file null and looping
 * off, and toString shows both for logging.
 */
package com.evtetec.istorytime.book.data;

import org.json.JSONObject;

public class PageMusic {

	String file;
	boolean isLooping;
	
	public PageMusic(JSONObject obj) {
		if (obj != null) {
			file = obj.optString("file");
			isLooping = obj.optBoolean("is_looping");
		}
	}

	public String getFile() {
		return file;
	}

	public boolean isLooping() {
		return isLooping;
	}
	
	public String toString() {
		StringBuilder retval = new StringBuilder(256);
		retval.append("[PageMusic: ").append(file).append(" (").append(isLooping ? "loop" : "no loop").append(")");
		return retval.toString();
	}

}
