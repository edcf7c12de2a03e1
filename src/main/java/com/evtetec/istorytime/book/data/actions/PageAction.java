/*
 * Base for page actions built from JSON. It reads the shared name and update-parent flag, and each
 * subclass supplies the prepare, start, pause, resume, stop and destroy steps. Subclasses report
 * through the listener passed to startAction.
 */
package com.evtetec.istorytime.book.data.actions;

import android.view.View;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;

import org.json.JSONObject;

public abstract class PageAction {	
	final String name;
	boolean isPlaying = false;
	/**
	 * When true, the subclasses shown report completion when their work ends; when false, they
	 * report at start. Defaults to true.
	 */
	boolean updateParentDuration;
	public PageAction(JSONObject actionData) {
		name = actionData.optString("name", "No Name Action");		
		updateParentDuration = actionData.optBoolean("update_parent_duration", true);
	}	
		
	public abstract void destroyAction();
	public abstract void prepareAction();
	public abstract void pauseAction();
	public abstract void resumeAction();	
	public abstract void stopAction();
	public abstract void startAction(View curPageView, ActionCompleteListener pageListener, BookActivity.BookStateType bookStateType, PageLayers layers);

	public void resetAction() {
		// Default behavior is to do nothing, should be overriden, when actions can be re-played.
	}
	
	public String getName() {
		return name;
	}
	
	public String getTargetLayer() {
		return null;		
	}	
	
	public boolean isPlaying() {
		return isPlaying;
	}	
}
