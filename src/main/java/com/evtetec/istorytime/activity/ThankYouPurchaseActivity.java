/*
 * Shows a centered thank-you screen after a purchase. Its header and body are chosen from two
 * boolean extras of the starting intent, and a button leads back to the store.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.UIUtils;

public class ThankYouPurchaseActivity extends BigZebraActivity {

	/**
	 * Intent extra keys; both read as false when absent, and isSubscription takes priority over
	 * isMultiple.
	 */
	public static final String IS_SUBSCRIPTION = "isSubscription";
	public static final String IS_MULTIPLE = "isMultiple";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState);
	    
	    getWindow().setGravity(Gravity.CENTER);
 	    
        setContentView(R.layout.purchase_thanks);
        
        View root = findViewById(R.id.rootLayout);
        root.setOnClickListener( backListener );

        // Scales the whole view tree under the root before the texts get their font and strings.
        UIUtils.scaleViews(root);
        
		Intent i = getIntent();
		boolean isSubscription = i.getBooleanExtra(IS_SUBSCRIPTION, false);
		boolean isMultiple = i.getBooleanExtra(IS_MULTIPLE, false);
		
		ImageButton backToStore = (ImageButton) findViewById(R.id.continueShoppingButton);
		backToStore.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent backToStore = new Intent(ThankYouPurchaseActivity.this, StoreActivity.class);
		 		// CLEAR_TOP brings back an existing StoreActivity and closes this screen and any
		 		// others above it.
		 		backToStore.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backToStore);
			}
		});
		
		TextView text = (TextView) findViewById(R.id.headerText);
		text.setTypeface (UIUtils.getMainFont());
		
		TextView body = (TextView) findViewById(R.id.bodyText);
		body.setTypeface (UIUtils.getMainFont());
		
		// A subscription gets its own header and body; otherwise the body depends on whether
		// several items were bought.
		if (isSubscription)
		{
			text.setText(getString(R.string.thank_you_header_subscription));
			body.setText(getString(R.string.thank_you_body_subscription));
		} 
		else 
		{
			text.setText(getString(R.string.thank_you_header));
			if (isMultiple) {
				body.setText(getString(R.string.thank_you_body_multiple));
			} else {
				body.setText(getString(R.string.thank_you_body));
			} 
		}
	}
}
