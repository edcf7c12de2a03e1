/*
 * A page layer that adds the background image name, read from the image key.
 */
package com.evtetec.istorytime.book.data;

import org.json.JSONObject;

public class PageBackground extends PageLayer {
	
	String image;
	
	public PageBackground(JSONObject obj) {
		super(obj);
		image = obj.optString("image");
	}

	public String getImage() {
		return image;
	}

}
