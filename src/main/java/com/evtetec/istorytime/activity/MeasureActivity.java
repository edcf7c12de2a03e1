/*
 * Reads the size of the launch layout at its first pre-draw pass, when layout has given it real
 * dimensions, and saves that size with the screen density through UIUtils. The measured flag makes
 * the save, the start of LaunchActivity and finish run only once, because the pre-draw listener is
 * never removed.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.UIUtils;

/**
 * Measures the launch layout once, caches its size for book screens, then starts LaunchActivity
 * and closes.
 */
public class MeasureActivity extends Activity {
	
	public boolean measured = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);
		
        final View root = findViewById(R.id.launch_layout);

        // Sizes are read in onPreDraw and not directly in onCreate because views report zero width
        // and height before their first layout pass.
        ViewTreeObserver vto = root.getViewTreeObserver(); 
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 

             @Override 
             public boolean onPreDraw() {
            	 if (!measured) {
            		 Log.v("EvtetecMeasure", root.getHeight() + ", " + root.getWidth());
            		 
            		 Point bookViewSize = 
            				 new Point(root.getWidth(), 
            						   root.getHeight());

            		 UIUtils.saveCachedBookScreenSize(bookViewSize, getResources().getDisplayMetrics().density);
            		 measured = true;
                     Intent prebookIntent = new Intent(getApplicationContext(), LaunchActivity.class);
                     // If a LaunchActivity is already in the task, the activities above it are
                     // cleared instead of stacking a second copy.
                     prebookIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(prebookIntent);
                     finish();
            	 }
                 // Returning true lets each frame draw; after the first pass the listener does
                 // nothing else.
                 return true; 
             } 
         });
		// No transition animation is shown when this measuring screen appears.
		overridePendingTransition(0, 0);
	}
	@Override
	protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(android.R.anim.fade_in, 0);
	}
}
