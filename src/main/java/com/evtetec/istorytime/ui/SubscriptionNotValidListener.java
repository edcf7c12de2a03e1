package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.evtetec.istorytime.activity.SubscriptionActivity;

/**
 * A tap on a book that came with a subscription that is no longer valid: opens the subscription
 * offer.
 */
public class SubscriptionNotValidListener implements View.OnClickListener {

	private static final String TAG = "EvtetecSubscriptionNotValid";

	private Activity ctx;
	private String identifier;

	public SubscriptionNotValidListener(Activity ctx, String identifier) {
		this.ctx = ctx;
		this.identifier = identifier;
	}

	@Override
	public void onClick(View view) {
		Log.v(TAG, "No valid subscription for " + identifier);
		ctx.startActivity(new Intent(ctx, SubscriptionActivity.class));
	}
}
