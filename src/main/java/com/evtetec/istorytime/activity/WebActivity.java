/*
 * Shows web content in a WebView, either a URL taken from intent extras or HTML read from a raw
 * resource. onCreate configures the view and loads the first request. onNewIntent swaps in the new
 * intent and loads again. Failures show the store's internet-down dialog.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtetec.istorytime.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WebActivity extends EvtetecActivity {
	private static final String TAG = "EvtetecWebActivity";
	public static final String EXTRA_RESOURCE_ID = "extra_resource_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);
		WebView wv = (WebView) findViewById(R.id.webView);
		wv.getSettings().setJavaScriptEnabled(true);

		// get the default user agent String
		Log.v(TAG, "USER-AGENT: " + wv.getSettings().getUserAgentString());

		wv.getSettings().setBuiltInZoomControls(true);

		// Keeps links inside this WebView rather than an external browser; returning true tells
		// the WebView the load is already handled.
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				Log.v(TAG, "Loading new URL: " + url);
				wv.loadUrl(url);
				return true;
			}
		};
		wv.setWebViewClient(wvc);
		processNewIntent();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Needed because processNewIntent reads getIntent, which would otherwise still return the
		// old intent.
		setIntent(newIntent);
		processNewIntent();
	}

	protected void processNewIntent() {
		Intent i = getIntent();

		String url = i.getStringExtra("url");
		String method = i.getStringExtra("method");
		byte[] postData = i.getByteArrayExtra("postData");

		if (url == null)
			Log.d(TAG, "Received web request with resource" + i.getIntExtra(EXTRA_RESOURCE_ID, -1));
		else
			Log.d(TAG, "Received web request with " + url);

		// No method extra means GET; any value other than exactly "GET" is sent as a POST of
		// postData.
		if (method == null)
			method = "GET";

		try {
			WebView wv = (WebView) findViewById(R.id.webView);
			
			if (url != null) {
				// Remote pages fit to the screen width; these settings are turned off for the
				// local resource below.
				wv.getSettings().setLoadWithOverviewMode(true);
				wv.getSettings().setUseWideViewPort(true);

				if (method.equals("GET")) {
					Log.d(TAG, "Sending GET");
					wv.loadUrl(url);
				}
				else {
					Log.d(TAG, "Sending POST");
					wv.postUrl(url, postData);
				}
			}
			else {
				
				wv.getSettings().setLoadWithOverviewMode(false);
				wv.getSettings().setUseWideViewPort(false);

				// Without the resource extra the id is -1; opening it throws inside
				// processResource, which then shows the dialog.
				processResource(wv, i.getIntExtra(EXTRA_RESOURCE_ID, -1));
			}
		} 
		catch (Exception e) {
			StoreActivity.createInternetDownDialog(this);
		}
	}

	protected void processResource(WebView wv, int resourceId) {
		try {
			InputStream is = this.getResources().openRawResource(resourceId);

			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytesRead = 0;

			// Copies the whole stream in 4 KB chunks until read returns -1 at end of stream.
			while ( !((bytesRead = is.read(buffer)) == -1) ) {
				baos.write(buffer, 0, bytesRead);
			}

			baos.close();
			is.close();

			// toString decodes the bytes with the platform default charset.
			String htmlText = baos.toString();
			// Relative links in the HTML resolve against the given base URL; the last argument is
			// the history URL.
			wv.loadDataWithBaseURL("some://url", htmlText, "text/html", "UTF-8", "");
		} 
		catch (Exception e) {
			e.printStackTrace();
			StoreActivity.createInternetDownDialog(this);
		}		
	}
}
