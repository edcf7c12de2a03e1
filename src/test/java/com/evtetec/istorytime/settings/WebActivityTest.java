/*
 * Checks that WebActivity loads whatever source its latest intent carries. A url extra is loaded
 * into the web view by address. A later intent with EXTRA_RESOURCE_ID, sent to the same running
 * activity, loads that raw HTML resource as data. Both checks query the same ShadowWebView, so the
 * second load must go through the web view already on screen.
 */
package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.WebActivity;

public class WebActivityTest extends SettingsAppTest {

	@Test
	public void showsAPageByUrlThenTheAboutPageSentToTheSameScreen() {
		String faq = app.getString(R.string.pref_faq_url);
		ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("url", faq)).setup();
		ShadowWebView web = shadowOf((WebView) screen.get().findViewById(R.id.webView));
		assertEquals(faq, web.getLastLoadedUrl());

		// newIntent delivers to the existing activity instead of building a second one.
		screen.newIntent(new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_RESOURCE_ID, R.raw.about_istorytime));
		// The resource arrives through loadDataWithBaseURL; one heading known to be in it confirms
		// the file's content was passed.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h2 style=\"color: #6a1b9a;\">About iStoryTime</h2>"));
		assertEquals("text/html", web.getLastLoadDataWithBaseURL().mimeType);
	}
}
