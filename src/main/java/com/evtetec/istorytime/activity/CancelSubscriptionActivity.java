/*
 * Shows the first cancel-subscription dialog: its OK button opens CancelSubscriptionSurveyActivity
 * and its cancel button finishes this screen. onCreate inflates the layout, scales the views and
 * applies the main font to each label, then wires the buttons. It then waits for the first layout
 * pass so the dialog background bitmap can be stretched to the dialog's measured size.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ui.UIUtils;

public class CancelSubscriptionActivity extends BigZebraActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The no-title request comes after super.onCreate but must stay before setContentView,
		// because window features cannot be requested once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cancel_subscription);
		
		final View root = findViewById(R.id.rootLayout);
		
		// A tap on the root layout itself runs the inherited backListener.
		root.setOnClickListener(backListener);
		
		UIUtils.scaleViews(root);
		
		// set up fonts
		TextView title = (TextView)findViewById(R.id.titleText);
		TextView body = (TextView)findViewById(R.id.bodyText);
		TextView warning = (TextView)findViewById(R.id.warningText);
		TextView okText = (TextView)findViewById(R.id.okText);
		TextView cancelText = (TextView)findViewById(R.id.cancelText);
		

		title.setTypeface(UIUtils.getMainFont());
		body.setTypeface(UIUtils.getMainFont());
		warning.setTypeface(UIUtils.getMainFont());
		okText.setTypeface(UIUtils.getMainFont());
		cancelText.setTypeface(UIUtils.getMainFont());
		
		final LinearLayout view = (LinearLayout)findViewById(R.id.dialogLayout);

		RelativeLayout okButton = (RelativeLayout)findViewById(R.id.positiveButton);
		okButton.setClickable(true);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CancelSubscriptionActivity.this, CancelSubscriptionSurveyActivity.class);
				startActivity(i);
			}
		});

		RelativeLayout cancelButton = (RelativeLayout)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
    		public void onClick(View v) {
				finish();
    		}
		});
		

		// Width and height are zero until layout has run, so the background is built in a
		// global-layout callback rather than directly here.
		ViewTreeObserver vto = view.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int height = view.getHeight();
	    		int width = view.getWidth();
	    		
	    		// The large background is decoded and resized to exactly the dialog's pixel size,
	    		// with filtering on; a 600x400 dialog gets a 600x400 bitmap.
	    		BitmapDrawable draw = new BitmapDrawable(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dialog_background_large), width, height, true));
	    		int sdk = android.os.Build.VERSION.SDK_INT;
	    		if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    		    view.setBackgroundDrawable(draw);
	    		} else {
	    		    view.setBackground(draw);
	    		}
	    		
	    		ViewTreeObserver obs = view.getViewTreeObserver();
	    		// Removing the listener after the first pass stops later layout passes from
	    		// decoding and scaling the bitmap again. The removal method has this name from API
	    		// 16.
	    		if (Build.VERSION.SDK_INT >= 16) {
	    			obs.removeOnGlobalLayoutListener(this);
	    		} else {
	    			obs.removeGlobalOnLayoutListener(this);
	    		}
				
			}
		});
	}
	
	
	
	

}
