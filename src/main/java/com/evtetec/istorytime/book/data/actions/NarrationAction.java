/*
 * Holds what narration actions share: the tag of the text layer they act on and the fade time read
 * from the action JSON.
 */
package com.evtetec.istorytime.book.data.actions;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;

import org.json.JSONObject;

public abstract class NarrationAction extends PageAction {
	String targetLayer;
	double fadeSpeed;
	boolean isPaused;

	public NarrationAction(JSONObject data) {
		super(data);
		// Fade time in seconds, 0.5 when absent.
		fadeSpeed = JsonContentHandler.safeOptDouble(data, "fade_speed", 0.5);
		targetLayer = data.optString("target");
	}

	@Override
	public void prepareAction() {}

	@Override
	public void destroyAction() {}

	@Override
	public String getTargetLayer() {
		return targetLayer;
	}
}
