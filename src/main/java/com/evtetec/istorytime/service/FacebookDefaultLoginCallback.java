package com.evtetec.istorytime.service;

import android.app.Activity;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.ui.UIUtils;

/**
 * Base of the activities' Facebook callbacks: keeps the activity as ctx for the subclasses and
 * shows a login error to the user; a cancel only ends the attempt. Subclasses act on the login itself.
 */
public class FacebookDefaultLoginCallback implements FacebookAuthService.FacebookLoginCallback {
	private static final String TAG = "EvtetecFacebookCallback";

	protected Activity ctx;

	public FacebookDefaultLoginCallback(FacebookAuthService fbAuth, Activity ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onFacebookLoggedIn(Parent parent, String facebookId) {
		Log.v(TAG, "Facebook login for " + parent.getEmail());
	}

	@Override
	public void onFacebookLoginError(boolean cancel, String error) {
		Log.v(TAG, "Facebook login ended, cancel: " + cancel + " " + error);
		if (!cancel) {
			UIUtils.showSafeAlert(ctx, R.string.facebook_error, error, false);
		}
	}
}
