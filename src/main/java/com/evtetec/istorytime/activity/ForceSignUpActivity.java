/*
 * Picks the forced sign-up layout by branding, checking isAmazonBranded() before
 * isFuhuCostcoBranded(), so the first match wins.
 */
package com.evtetec.istorytime.activity;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;

public class ForceSignUpActivity extends SignUpActivity {
	@Override
	protected void setLayout() {
		if (ZKApplication.isAmazonBranded()) {
			setContentView(R.layout.force_signup_nogoogle);
		} else if (ZKApplication.isFuhuCostcoBranded()) {
			setContentView(R.layout.force_signup_nosocial);
		} else {
			setContentView(R.layout.force_signup);
		}
	}
}
