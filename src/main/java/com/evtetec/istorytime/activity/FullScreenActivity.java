/*
 * Rescales the screen each time window focus is gained or lost, passing the views found by the ids
 * root and container to ViewScaler with ZOOM; findViewById returns null for any id the layout
 * lacks.
 */
package com.evtetec.istorytime.activity;

import android.view.View;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.ViewScaler;

public class FullScreenActivity extends EvtetecActivity {

	
	private void scaleContents(View rootView, View container, ViewScaler.ViewScaleType scaleType) {
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		ViewScaler.scaleContents(findViewById(R.id.root), findViewById(R.id.container), ViewScaler.ViewScaleType.ZOOM);
	}
}
