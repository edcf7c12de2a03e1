/*
 * Reuses SignUpActivity for the sign-up screen shown after a purchase. setLayout picks one of
 * three layouts by branding, and onCreate fills in a thank-you line whose text size follows the
 * screen height.
 */
package com.evtetec.istorytime.activity;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.ui.UIUtils;

public class ThankYouSignUpActivity extends SignUpActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState);

	    getWindow().setGravity(Gravity.CENTER);
	    
	    // Read with the purchase screen's key, so a caller sets the same extra for both screens.
	    boolean isSubscription = getIntent().getBooleanExtra(ThankYouPurchaseActivity.IS_SUBSCRIPTION, false);
	    
	    // Usable height is the screen height minus the status bar.
	    int screenHeight = UIUtils.getScreenSize(this).y - UIUtils.getStatusBarHeight(this);	    
	    
	    TextView thanksText = (TextView) findViewById( R.id.thanksText );
	    if (isSubscription)
	    {
		    thanksText.setText(getString(R.string.signup_thanks_subscription));
	    }
	    else
	    {
		    thanksText.setText(getString(R.string.signup_thanks));
	    }
	    thanksText.setTypeface(UIUtils.getMainFont());
	    
	    Log.v("EvtetecSignUpActivity", "Setting text height to: " + (int)(screenHeight * 0.02640845070422535));
	    // The size is a fixed fraction of that height, cut to whole pixels: 1136 px usable gives
	    // 30 px.
	    thanksText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(screenHeight * 0.02640845070422535));
	}
	
	@Override
	protected void setLayout () {
	    // The ZKApplication branding checks are tried in this order, so the first that passes
	    // picks the layout, and the plain layout is used when none does.
	    if( ZKApplication.isAmazonBranded() ) {
			setContentView(R.layout.post_purchase_signup_nogoogle);
	    } else if( ZKApplication.isFuhuCostcoBranded() ) {
	    	setContentView(R.layout.post_purchase_signup_nosocial);
	    } else {
			setContentView(R.layout.post_purchase_signup);
	    }
	}
}
