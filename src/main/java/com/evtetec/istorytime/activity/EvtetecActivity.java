/*
 * Base activity for the app's screens, which shares screen measurement, an idle timer and
 * analytics and ad-session hooks. onCreate measures the physical screen in inches and decides
 * whether text scaling applies. onPause saves a timestamp in the default SharedPreferences, and
 * onResume reads it back to measure time away. After more than a minute away the store is locked
 * again. After more than four hours the sign-up flag is set and the user is sent to the measure or
 * launch screen. scaleElements recomputes the usable screen size each time the window attributes
 * change.
 */
package com.evtetec.istorytime.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.ui.DisplayType;
import com.evtetec.istorytime.ui.ResourceScalingHelper;
import com.evtetec.istorytime.ui.UIUtils;

public abstract class EvtetecActivity extends Activity {
	public static final String TAG = "EvtetecActivity";

	/**
	 * Closes the current screen; subclasses attach it to views so a tap dismisses the activity, as
	 * the welcome screen does with its root layout.
	 */
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	/**
	 * Reset to false on every resume and set to true only when onResume starts a redirect to the
	 * measure or launch screen.
	 */
	boolean isLaunchingNewActivity = false;
	protected DisplayMetrics displayMetrics;

	protected float widthInches;
	protected float heightInches;
	int screenX;
	int screenY;
	int statusBarHeight;
	DisplayType displayType;
	float density;
	protected double screenDiagonal;
	protected boolean doTextScaling = false;
	protected ZKApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, getClass().getName() + " onCreate");

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		app = (ZKApplication) getApplicationContext();
		
        displayMetrics = getResources().getDisplayMetrics();
        // Physical size is pixels divided by dots per inch, e.g. 1280 px at 160 xdpi gives 8
        // inches.
        widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
        // Diagonal by Pythagoras, e.g. 8 by 6 inches gives 10 inches.
        screenDiagonal = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        // Must come after screenDiagonal is set, because checkTextScaling reads it.
        checkTextScaling(displayMetrics);
	}
	
	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Called when the activity is no longer visible to the user, because
	 * another activity has been resumed and is covering this one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, getClass().getName() + " onResume");

		TapjoyConnect.getTapjoyConnectInstance().appResume();
		isLaunchingNewActivity = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// If nothing has been saved yet, the default of 0 makes the delay equal to the current
		// epoch time, so both thresholds below trip on the first resume.
		long lastActivityDelay = System.currentTimeMillis() - prefs.getLong("lastActivityPause", 0);

		// if we've been away for more than a minute, lock the store
		if (lastActivityDelay > 60000) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("storeUnlocked", false);
			editor.commit();
		}

		// if we've been away for more than 4 hours, jump to the launch screen
		if (lastActivityDelay > 14400000 && !activityBypassesLaunchScreen()) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("shouldShowSignUp", true);
			prefsEditor.commit();

			// The launch screen still sets the sign-up flag but does not redirect to itself.
			if (!this.getClass().getName().equals(LaunchActivity.class.getName())) {
				isLaunchingNewActivity = true;
				Intent skipToLaunch;

				// An unset scale factor reads as the default -1, so any negative value sends the
				// user to measure the screen first.
				if (prefs.getFloat("viewScaleFactor", -1) < 0) {
					skipToLaunch = new Intent(getApplicationContext(), MeasureActivity.class);
					// CLEAR_TOP finishes any activities above the target if it is already in the
					// task.
					skipToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(skipToLaunch);
				}
				else {
					UIUtils.getBookScreenSize(this);
					skipToLaunch = new Intent(getApplicationContext(), LaunchActivity.class);
					skipToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(skipToLaunch);
				}
			}
		}
		
	}

	/**
	 * Default is false, so a long absence redirects; override to keep a screen in place.
	 */
	protected boolean activityBypassesLaunchScreen() {
		return false;
	}

	/**
	 * Once onResume is called, This method can be used to see if we're leaving
	 * this activity to jump to another activity via the launch screen
	 */
	protected boolean isLaunchingNewActivity() {
		return isLaunchingNewActivity;
	}


	/**
	 * Strict comparisons: a 10-inch screen with density 1.5 and 1600 px width scales text, while
	 * one exactly 1280 px wide does not.
	 */
	private void checkTextScaling(DisplayMetrics dm) {
		// if the screen diagonal is over 8", density is at least 1, and width is over 1280, do text scaling
		if(screenDiagonal > 8 && dm.density >= 1 && dm.widthPixels > 1280){
			doTextScaling = true;
		}
		else {
			doTextScaling = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, getClass().getName() + " onPause");
		TapjoyConnect.getTapjoyConnectInstance().appPause();
		// This timestamp is what onResume subtracts from the current time to decide on locking and
		// redirecting.
		resetActivityTimer();
	}

	/**
	 * commit writes synchronously, so the value is stored before the activity is paused further.
	 */
	protected void resetActivityTimer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("lastActivityPause", System.currentTimeMillis());
		prefsEditor.commit();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		scaleElements();
	}

	public void scaleElements() {
		Point metricSize = UIUtils.getScreenSize(this);
		Point p;
		// A landscape screen (width greater than height) uses the book size, otherwise the
		// portrait size.
		if (metricSize.x > metricSize.y) {
			p = UIUtils.getBookScreenSize(this);
		} else {
			p = UIUtils.getPortScreenSize(this);
		}
		screenX = p.x;
		screenY = p.y;
		statusBarHeight = UIUtils.getStatusBarHeight(this.getApplicationContext());
		DisplayMetrics rdm = getResources().getDisplayMetrics();
		density = rdm.density;
		// The status bar height is subtracted so the display type matches the usable area, e.g.
		// 1280x800 with a 25 px bar is matched as 1280x775.
		displayType = DisplayType.getClosestDisplayType(screenX, screenY - statusBarHeight);

		Log.v(TAG, "Screen [" + p.x + "x" + p.y + "] - SBH: " + statusBarHeight + "px" + " - Density: " + density);
	}

	/**
	 * Scaling is held by the application object, so every activity reads the same value.
	 */
	protected PointF getPageScaling() {
		return app.getPageScaling();
	}
	
	protected boolean displayMetricsDifferFromScreenDimensions(){
		return app.displayMetricsDifferFromScreenDimensions;
	}

	/**
	 * Computes scaling from the design dimensions and stores it on the application, where
	 * getPageScaling in any activity will see it.
	 */
	protected void setPageScaling(int designWidth, int designHeight) {
		app.setPageScaling(ResourceScalingHelper.getScaling(designWidth, designHeight, this));
	}

}
