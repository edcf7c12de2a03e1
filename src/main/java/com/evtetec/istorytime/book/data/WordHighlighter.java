/*
 * Highlights a TextView's text word by word on a timer, using a PageText's highlight color and
 * timings. The constructor records where each word ends, and start schedules the first step. Each
 * step colors the text from the beginning through the next word and schedules the following step.
 * When the timings run out, the highlight is stretched to the end and the listener is called, and
 * pause and resume carry the remaining delay across a pause.
 */
package com.evtetec.istorytime.book.data;

import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WordHighlighter {

	public static final String TAG = "EvtetecWordHighlighter";
	
	public interface HighlightCompleteListener {
		void onHighlightComplete();
	}
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so that thread needs one,
	 * and each step runs there.
	 */
	Handler scheduler = new Handler();
	TextView view;
	ForegroundColorSpan highlightSpan;
	SpannableString highlightString;
	int startIndex = 0;
	int endIndex = 0;
	List<Integer> highlightTimings;
	List<Integer> highlightIndices = new ArrayList<Integer>();
	int nextIndex = 0;
	HighlightCompleteListener listener;
	long nextHighlightInterval;
	long lastHighlightTime;
	
	public WordHighlighter(PageText textData, TextView view, HighlightCompleteListener highlightCompleteListener) {
		this.view = view;
		this.listener = highlightCompleteListener;
		// Unboxes getHighlightColor, so a PageText without a highlight color throws
		// NullPointerException here.
		highlightSpan = new ForegroundColorSpan(textData.getHighlightColor());
		highlightString = new SpannableString(view.getText());
		
		highlightTimings = textData.getHighlightTimings();

		String txt = highlightString.toString();
		String[] split = txt.trim().split("\\s+");
		int index = 0;
		for (String str : split) {
			// Stores the end offset of each word, searching from the previous end, e.g. "Once
			// upon" gives 4 and 9.
			int i = txt.indexOf(str, index) + str.length();
			highlightIndices.add(i);
			index = i;
		}
	}

	public void start() {
		this.nextIndex = 0;
		// Each timing is the delay after the previous step, not after start, and an empty timings
		// list throws IndexOutOfBoundsException here.
		long nextHighlight = highlightTimings.get(nextIndex);
		scheduleNext(nextHighlight);
	}

	public void pause() {
		scheduler.removeCallbacksAndMessages(null);
		if (highlightTimings.size() > nextIndex) {
			long timeFromLast = System.currentTimeMillis() - lastHighlightTime;
			// The remaining delay is the delay last scheduled minus the time already waited, e.g.
			// 800 ms paused after 300 ms resumes with 500 ms, and paused again after 200 ms more
			// resumes with 300 ms.
			nextHighlightInterval = nextHighlightInterval - timeFromLast;
		}
	}
	
	public void resume() {
		if (highlightTimings.size() > nextIndex) {
			scheduleNext(nextHighlightInterval);
		}
	}

	public void stop() {
		scheduler.removeCallbacksAndMessages(null);
	}

	private void scheduleNext(long nextHighlight) {
		lastHighlightTime = System.currentTimeMillis();
		nextHighlightInterval = nextHighlight;
		scheduler.postDelayed(new Runnable() {

			@Override
			public void run() {
				highlightNext();
			}
		}, nextHighlight);
	}

	private void highlightNext() {
		highlightString.removeSpan(highlightSpan);
		// startIndex stays 0, so the span always begins at the start of the text and grows; with
		// more timings than words, the end falls back to the full length.
		endIndex = highlightString.length();
		if (highlightIndices.size() > nextIndex) {
			endIndex = highlightIndices.get(nextIndex);
		}
		if (endIndex > highlightString.length()) {
			endIndex = highlightString.length();
		}
		highlightString.setSpan(highlightSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(highlightString);
		++nextIndex;
		if (highlightTimings.size() > nextIndex) {
			long nextHighlight = highlightTimings.get(nextIndex);
			scheduleNext(nextHighlight);
		} else {
			// After the last timing, any words not yet reached are highlighted at once, before the
			// listener is told.
			if (endIndex != highlightString.length()) {
				endIndex = highlightString.length();
				highlightString.removeSpan(highlightSpan);
				highlightString.setSpan(highlightSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(highlightString);
			}
			if (listener != null) {
				listener.onHighlightComplete();
			}
		}
	}

}
