/*
 * Collects an e-mail address for the newsletter, prefilled with the address last saved under
 * PREF_EMAIL. Subscribe trims the input and lets UserManager.validateForm judge it. A valid
 * address is saved, this dialog closes, and a NewsletterSubscribeRequest runs behind a progress
 * dialog on the owner activity. Success or failure replaces the progress dialog with an alert.
 * Cancel only closes.
 */
package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.NewsletterSubscribeRequest;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.utils.Settings;

/**
 * Newsletter sign-up: asks for an e-mail address, keeps it on the device under "newsletterEmail"
 * and subscribes it to the mailing list. The service's answer is shown over the owner activity.
 */
public class NewsletterDialog extends Dialog {
	public static final String PREF_EMAIL = "newsletterEmail";

	public NewsletterDialog(Context ctx) {
		super(ctx);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_newsletter);
		setContentView(R.layout.newsletter);

		final EditText emailField = (EditText) findViewById(R.id.EMailField);
		// The field is empty when no address has been saved yet.
		emailField.setText(Settings.get().getPrefs().getString(PREF_EMAIL, ""));

		findViewById(R.id.SubscribeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString().trim();
				// An invalid address gets validateForm's alert and the dialog stays open.
				if (UserManager.getUserManager().validateForm(getContext(), null, email, null)) {
					// commit() writes synchronously, so the address stays stored even if the
					// request later fails.
					Settings.get().getPrefs().edit().putString(PREF_EMAIL, email).commit();
					dismiss();
					// The progress dialog and the alerts go on the owner activity, because this
					// dialog is already dismissed when the request answers.
					final Activity owner = getOwnerActivity();
					final ProgressDialog progress = ProgressDialog.show(owner, owner.getString(R.string.newsletter_progess_title),
							owner.getString(R.string.newsletter_progess_desc));
					new NewsletterSubscribeRequest(owner, email).executeAsync(new ApiListener() {
						@Override
						public void onSuccess(ServerResponse success) {
							// The progress dialog is dismissed first in both outcomes, so it never
							// stays up behind the alert.
							progress.dismiss();
							UIUtils.showSafeAlert(owner, R.string.alert_success, R.string.signup_thanks_subscription);
						}

						@Override
						public void onFailure(ServerResponse failure) {
							progress.dismiss();
							// showSafeAlert shows nothing if the owner is finishing by then, and
							// it shows a null message as empty text.
							UIUtils.showSafeAlert(owner, R.string.api_error_dialog_title, failure.getMessage());
						}
					});
				}
			}
		});

		findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
