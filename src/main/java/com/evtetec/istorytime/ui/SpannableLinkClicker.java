/*
 * Parses the HTML into spans and swaps each URLSpan for a ClickableSpan over the same range with
 * the same flags. A click on that span starts WebActivity with the link's URL in the "url" extra.
 */
package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.evtetec.istorytime.activity.WebActivity;

/**
 * Shows HTML in a TextView and opens each of its links in the app's own WebActivity instead of an
 * outside browser.
 */
public class SpannableLinkClicker {

	public static void setTextViewHTML(TextView text, String html, final Activity activity) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// getSpans returns an array, so adding and removing spans inside the loop does not disturb
		// the iteration.
		for (final URLSpan span : strBuilder.getSpans(0, sequence.length(), URLSpan.class)) {
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			strBuilder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, WebActivity.class);
					// SINGLE_TOP reuses a WebActivity already at the top of the stack instead of
					// stacking another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("url", span.getURL());
					activity.startActivity(intent);
				}
			}, start, end, flags);
			// The original URLSpan is removed so that only the in-app handler reacts to a tap.
			strBuilder.removeSpan(span);
		}
		text.setText(strBuilder);
	}
}
