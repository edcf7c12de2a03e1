/*
 * Shows the sign-up or sign-in choice screen: it picks one of six layouts from a stored
 * first-login flag and two branding checks, then wires buttons to Facebook or Google+
 * registration, email registration, login and the store. The Google+ and Facebook services are
 * created in onCreate and shared with onActivityResult, which offers each result to Google+ first
 * and passes it to Facebook only when Google+ does not claim it. onResume stores a flag marking
 * the screen as shown, and onStop disconnects Google+.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.service.FacebookAuthService;
import com.evtetec.istorytime.service.GooglePlusService;
import com.evtetec.istorytime.ui.SpannableLinkClicker;
import com.evtetec.istorytime.ui.UIUtils;

public class SignUpActivity extends EvtetecActivity {

	public static final String TAG = "EvtetecSignUpActivity";
	
	private GooglePlusService gpService;
	private FacebookAuthService fbAuth = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setLayout must run before any findViewById call, or every lookup below returns null.
		setLayout();
		
		gpService = new GooglePlusService(this);
		fbAuth = new FacebookAuthService(this);
		Typeface textFont = UIUtils.getMainFont();
		// Both labels are sized in raw pixels as a fixed fraction of the usable height (screen
		// height minus status bar), truncated by the int cast; for example, 1000 px usable gives
		// (int)26.4 = 26 px.
		int usableHeight = UIUtils.getScreenSize(this).y - UIUtils.getStatusBarHeight(this);
		TextView registerInfo = (TextView)findViewById(R.id.registerInfo);
		registerInfo.setTypeface(textFont);
		Log.v(TAG, "Setting text height to: " + (int)(0.02640845070422535 * usableHeight));
		registerInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.02640845070422535 * usableHeight));
		
		TextView alreadyHaveAccount = (TextView) findViewById(R.id.alreadyHaveAccount);
		alreadyHaveAccount.setTypeface(textFont);
		alreadyHaveAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.02640845070422535 * usableHeight));
		
		ImageButton facebookButton = (ImageButton)findViewById(R.id.facebookButton);
		// The Facebook, Google and store buttons are null-checked because findViewById returns
		// null when the chosen layout lacks that id; the email and sign-in buttons are not
		// checked, so every layout must contain them.
		if (facebookButton != null) {
			facebookButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Registration callbacks are borrowed from RegisterActivity, so social sign-up
					// here ends the same way as it does there.
					fbAuth.authenticateViaFacebook(new RegisterActivity.FacebookRegisterCallback(fbAuth, SignUpActivity.this));
				}
			});
		}
		
		ImageButton googleButton = (ImageButton)findViewById(R.id.googleButton);
		if (googleButton != null) {
			googleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (gpService != null) {
						gpService.signIn(new RegisterActivity.GooglePlusRegisterCallback(SignUpActivity.this));
					}
				}
			});
		}
		
		ImageButton emailButton = (ImageButton)findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
			}
		});
		
		ImageButton signInButton = (ImageButton)findViewById(R.id.signInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent signInIntent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(signInIntent);
			}
		});
		
		ImageButton storeButton = (ImageButton)findViewById(R.id.storeButton);
		if (storeButton != null) {
			storeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent backToStore = new Intent(getApplicationContext(), StoreActivity.class);
					// With CLEAR_TOP, an existing StoreActivity in the task is brought forward and
					// the activities above it are finished, instead of a new copy being stacked.
					backToStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(backToStore);
				}
			});
		}
		
		TextView privacyText = (TextView)findViewById(R.id.privacy);
		privacyText.setLinksClickable(true);
		UIUtils.scaleTextView(privacyText, UIUtils.getViewScaleFactor());
		// The movement method makes the link spans respond to taps; without it, the HTML links set
		// on the next line would render but not open.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableLinkClicker.setTextViewHTML(privacyText, getString(R.string.signup_privacy), this);
	}
	
	/**
	 * Reads neverLoggedIn with a default of true, so a fresh install gets a force_ layout. In each
	 * pair, the first branding check wins, the second picks the nosocial variant, and neither
	 * picks the full layout.
	 */
	protected void setLayout() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("neverLoggedIn", true)) {
	    	if (ZKApplication.isAmazonBranded()) {
				setContentView(R.layout.force_signup_nogoogle);
	    	} else if (!ZKApplication.isFuhuCostcoBranded()) {
				setContentView(R.layout.force_signup);
	    	} else {
				setContentView(R.layout.force_signup_nosocial);
	    	}
		} else {
	    	if (ZKApplication.isAmazonBranded()) {
				setContentView(R.layout.signin_signup_nogoogle);
	    	} else if (!ZKApplication.isFuhuCostcoBranded()) {
				setContentView(R.layout.signin_signup);
	    	} else {
				setContentView(R.layout.signin_signup_nosocial);
	    	}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();
		// commit writes synchronously, so the flag is stored before anything else runs.
		spe.putBoolean("shouldShowSignUp", false);
		spe.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)  {
		super.onActivityResult(requestCode, responseCode, intent);
		if (gpService != null) {
			if (!gpService.onActivityResult(requestCode, responseCode, intent)) {
				if (fbAuth != null) {
					fbAuth.onActivityResult(requestCode, responseCode, intent);
				}
			}
		} else if (fbAuth != null) {
			fbAuth.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnecting on stop means the Google+ service holds no connection while the screen is
		// hidden.
		if (gpService != null) {
			gpService.disconnect();
		}
	}
}
