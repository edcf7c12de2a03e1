/*
 * Welcome screen that closes on a tap anywhere on its root layout, opens sign-up from an optional
 * sign-in button, and sets the main font on its header and body text.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.UIUtils;

public class WelcomeActivity extends EvtetecActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		View rootView = findViewById(R.id.rootLayout);
		rootView.setOnClickListener(backListener);
		
		// Runs after the layout is inflated, so the views to scale exist.
		UIUtils.scaleViews(rootView);

		ImageButton signInButton = (ImageButton) findViewById(R.id.signInButton);

		// The layout may lack this button, hence the null check; the two text views are assumed
		// present.
		if (signInButton != null) {
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent runSignUp = new Intent(getApplicationContext(), SignUpActivity.class);
					startActivity(runSignUp);
				}
			});
		}

		TextView text = (TextView) findViewById(R.id.headerText);
		text.setTypeface(UIUtils.getMainFont());

		text = (TextView) findViewById(R.id.bodyText);
		text.setTypeface(UIUtils.getMainFont());
	}
}
