/*
 * Stands in for an action of unknown type: it shows nothing, reports completion synchronously from
 * startAction whatever the update-parent setting, and ignores every other call.
 */
package com.evtetec.istorytime.book.data.actions;

import android.view.View;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;

import org.json.JSONObject;

public class NullAction extends PageAction {
	public NullAction(JSONObject data) {
		super(data);
	}

	@Override
	public void prepareAction() {}

	@Override
	public void destroyAction() {}

	@Override
	public void startAction(View curPageView, final ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
		// isPlaying stays false, so it never reads as running.
		isPlaying = false;
        listener.onActionCompleted(this);
	}

	@Override
	public void pauseAction() {}
	
	@Override
	public void stopAction() {}
	
	@Override
	public void resumeAction() {}
}
