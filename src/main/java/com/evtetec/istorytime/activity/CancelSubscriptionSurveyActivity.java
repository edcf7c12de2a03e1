/*
 * Collects the user's reasons for cancelling from six checkbox images and posts them to the
 * server. Each checkbox has a StateToggleListener that flips one slot of the shared buttonStates
 * array and swaps its image. The OK handler reads that array, turns the set slots into 1-based
 * reason numbers and sends a SubscriptionCancelRequest. On success a WebActivity opens at a store
 * rating URL chosen through the purchasing manager; on failure, or when nothing is picked, an
 * alert is shown. Text sizes are scaled to the screen height once, in onCreate.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.SubscriptionCancelRequest;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class CancelSubscriptionSurveyActivity extends BigZebraActivity {

	/**
	 * Holds one flag per survey option, index 0 to 5, matching option_check_1 to option_check_6;
	 * true means checked.
	 */
	boolean[] buttonStates = new boolean[6];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cancel_subscription_survey);
		
		View root = findViewById(R.id.dialogLayout);
		
		// Scale is relative to a 1280-pixel-tall screen: a 1920-pixel screen gives 1.5 and a
		// 640-pixel screen gives 0.5.
		double scaleFactor = UIUtils.getScreenSize(this).y / 1280.0;
		
		setupText(root, scaleFactor);
				
		RelativeLayout cancelButton = (RelativeLayout)findViewById(R.id.cancelButton);
		cancelButton.setClickable(true);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		RelativeLayout okButton = (RelativeLayout)findViewById(R.id.positiveButton);
		okButton.setClickable(true);
		
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Get selected reasons and send to server
				List<Integer> reasons = new ArrayList<Integer>();
				// Reason numbers are the index plus one, so checking the first and fourth boxes
				// sends [1, 4].
				for (int i = 0; i < 6; i++) {
					if (buttonStates[i]) {
						reasons.add(i + 1);
					}
				}
				
				// At least one reason is required before anything is sent.
				if (reasons.size() == 0) {
					UIUtils.showSafeAlert(CancelSubscriptionSurveyActivity.this, R.string.api_error_dialog_title, R.string.survey_pick_something, false);
				}
				else {
					SubscriptionCancelRequest request = new SubscriptionCancelRequest(CancelSubscriptionSurveyActivity.this, reasons);
					request.executeAsync(new ApiListener() {
						
						@Override
						public void onSuccess(ServerResponse success) {
							Log.d("EvtetecActivity", "Reasons posted to server");
							Intent intent = new Intent(CancelSubscriptionSurveyActivity.this, WebActivity.class);
			        		// The rating URL is the store-specific prefix string followed by this
			        		// app's package name.
			        		if (EvtetecPurchasingManager.getManager().isUsingAmazon()) {
								intent.putExtra("url", getString(R.string.pref_rate_url_amazon) + getPackageName());
							} else {
								intent.putExtra("url", getString(R.string.pref_rate_url) + getPackageName());
							}
							startActivity(intent);
						}
						
						@Override
						public void onFailure(ServerResponse failure) {
							UIUtils.showSafeAlert(CancelSubscriptionSurveyActivity.this, R.string.api_error_dialog_title, R.string.survey_post_failed, false);
						}
					});
				}
			}
		});
		
		ImageView button_1 = (ImageView)findViewById(R.id.option_check_1);
		button_1.setClickable(true);
		// Each flag is reset together with its blank image so the array and the pictures start out
		// in agreement; StateToggleListener relies on them matching.
		buttonStates[0] = false;
		button_1.setImageResource(R.drawable.checkmark_blank);
		button_1.setOnClickListener(new StateToggleListener(0));
		
		ImageView button_2 = (ImageView)findViewById(R.id.option_check_2);
		button_2.setClickable(true);
		buttonStates[1] = false;
		button_2.setImageResource(R.drawable.checkmark_blank);
		button_2.setOnClickListener(new StateToggleListener(1));
		
		ImageView button_3 = (ImageView)findViewById(R.id.option_check_3);
		button_3.setClickable(true);
		buttonStates[2] = false;
		button_3.setImageResource(R.drawable.checkmark_blank);
		button_3.setOnClickListener(new StateToggleListener(2));
		
		ImageView button_4 = (ImageView)findViewById(R.id.option_check_4);
		button_4.setClickable(true);
		buttonStates[3] = false;
		button_4.setImageResource(R.drawable.checkmark_blank);
		button_4.setOnClickListener(new StateToggleListener(3));
		
		ImageView button_5 = (ImageView)findViewById(R.id.option_check_5);
		button_5.setClickable(true);
		buttonStates[4] = false;
		button_5.setImageResource(R.drawable.checkmark_blank);
		button_5.setOnClickListener(new StateToggleListener(4));
		
		ImageView button_6 = (ImageView)findViewById(R.id.option_check_6);
		button_6.setClickable(true);
		buttonStates[5] = false;
		button_6.setImageResource(R.drawable.checkmark_blank);
		button_6.setOnClickListener(new StateToggleListener(5));
		
		final View root2 = root;
		ViewTreeObserver vto = root2.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @SuppressWarnings("deprecation")
			public void onGlobalLayout() {
		    	// The zebra image's right margin keeps the ratio 15 to 1285 of the dialog width,
		    	// so a 1285-pixel-wide dialog gives 15 pixels and a 2570-pixel one gives 30.
		    	int rightPadding = (int) (root2.getWidth() * 15.0 / 1285.0);
		    	
		    	ImageView zebra = (ImageView)findViewById(R.id.zebraImage);
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)zebra.getLayoutParams();
		    	params.setMargins(0, 0, rightPadding, 0);
		    	zebra.setLayoutParams(params);
		        
		        ViewTreeObserver obs = root2.getViewTreeObserver();
		        // The listener is removed after the first layout so the margin is set only once;
		        // the removal method has this name from API 16.
		        if (Build.VERSION.SDK_INT >= 16) {
		        	obs.removeOnGlobalLayoutListener(this);
		        } else {
		            obs.removeGlobalOnLayoutListener(this);
		        } 
		    } 
		});
	}
	
	/**
	 * Walks the view tree depth first, giving every TextView, including subclasses, the main font.
	 * It multiplies each one's current pixel size by scaleFactor and truncates the result, so a
	 * 20-pixel label at factor 1.5 becomes 30 pixels. Running it a second time on the same tree
	 * would scale the text again.
	 */
	private void setupText(View root, double scaleFactor) {
		if (root instanceof TextView) {
			TextView text = (TextView)root;
			text.setTypeface(UIUtils.getMainFont());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(text.getTextSize() * scaleFactor));
		}
		else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setupText(group.getChildAt(i), scaleFactor);
			}
		}
	}
	
	/**
	 * Click handler bound to one option index; each tap flips that flag and shows the checked or
	 * blank image to match.
	 */
	private class StateToggleListener implements OnClickListener {
		
		int index;
		
		public StateToggleListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			if (buttonStates[index]) {
				buttonStates[index] = false;
				((ImageView)v).setImageResource(R.drawable.checkmark_blank);
			}
			else {
				buttonStates[index] = true;
				((ImageView)v).setImageResource(R.drawable.checkmark);
			}
		}
		
	}

}
