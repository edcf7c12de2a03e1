/*
 * Waits a set time with a Handler on the calling thread's looper, then reports completion. Pause
 * and resume keep the time already waited, so only the rest is rescheduled.
 */
package com.evtetec.istorytime.book.data.actions;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.utils.JsonContentHandler;

import org.json.JSONObject;

public class Idle extends PageAction {
	Handler handler;
	long startTime;
	long durationMillis;
	long elapsedTime = 0;
	ActionCompleteListener listener;

	public Idle(JSONObject data) {
		super(data);
		double duration = JsonContentHandler.safeOptDouble(data, "duration", 1);
		// duration is in seconds with a default of 1, so 1.5 gives 1500 ms.
		durationMillis = (long) (duration * 1000);
	}

	@Override
	public void startAction(View curPageView, ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
		startTime = System.currentTimeMillis();
		isPlaying = false;
		handler = new Handler();
		Log.v("EvtetecIdleAction", "duration: " + durationMillis + " elap: " + elapsedTime);
		// In read-to-myself mode a blocking idle ends at once instead of waiting.
		if (bookStateType == BookActivity.BookStateType.READ_TO_MYSELF && updateParentDuration) {
			listener.onActionCompleted(this);
		} else {
			isPlaying = true;
			this.listener = listener;
			startTimer();
		}		
		// A non-blocking idle reports now; its timer still runs but reports nothing.
		if (!updateParentDuration) {
        	listener.onActionCompleted(this);
        }
	}

	@Override
	public void pauseAction() {
		if (isPlaying) {
			long curTime = System.currentTimeMillis();
			elapsedTime = curTime - startTime;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public void resumeAction() {
		if (isPlaying) {
			// The paused span is left out of the elapsed time at the next pause.
			startTime = System.currentTimeMillis() - elapsedTime;
			startTimer();
		}
	}

	private void startTimer() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isPlaying = false;
					if (listener != null && updateParentDuration) {
						listener.onActionCompleted(Idle.this);	
					}
				}
			}, durationMillis - elapsedTime);
		}
	}

	@Override
	public void stopAction() {
		// Clearing the elapsed time makes a later start wait the full duration.
		elapsedTime = 0;
		isPlaying = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void prepareAction() {}

	@Override
	public void destroyAction() {}
}
