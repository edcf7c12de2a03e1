package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evtetec.istorytime.activity.ForceSignUpActivity;

/**
 * The unlock button of a free book while no parent is signed in: free books are unlocked by
 * signing up, so it opens the sign-up screen.
 */
public class UnlockButtonClickListener implements View.OnClickListener {

	private Activity ctx;

	public UnlockButtonClickListener(Activity ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onClick(View view) {
		ctx.startActivity(new Intent(ctx, ForceSignUpActivity.class));
	}
}
