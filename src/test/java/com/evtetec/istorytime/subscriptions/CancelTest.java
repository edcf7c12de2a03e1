/*
 * Follows a cancellation from the confirmation screen into the survey. Submitting with nothing
 * ticked must show the pick-something alert and start nothing. Ticking options 1 and 4 and
 * submitting must open WebActivity at the rate URL with the package name appended.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.CancelSubscriptionActivity;
import com.evtetec.istorytime.activity.CancelSubscriptionSurveyActivity;
import com.evtetec.istorytime.activity.WebActivity;

public class CancelTest extends SubscriptionTest {

	@Test
	public void theSurveyAsksForAnAnswerThenPostsTheTickedOnesAndOpensTheStorePage() throws Exception {
		Robolectric.setupActivity(CancelSubscriptionActivity.class).findViewById(R.id.positiveButton).performClick();
		Intent survey = next();
		assertEquals(CancelSubscriptionSurveyActivity.class.getName(), survey.getComponent().getClassName());
		CancelSubscriptionSurveyActivity answers = Robolectric.buildActivity(CancelSubscriptionSurveyActivity.class, survey).setup().get();

		answers.findViewById(R.id.positiveButton).performClick();
		// getLatestAlertDialog returns the most recently shown dialog, here the survey's alert
		// about the empty answer.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.survey_pick_something), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		assertNull(next());

		// Clicking toggles each check box, so options 1 and 4 end up ticked.
		answers.findViewById(R.id.option_check_1).performClick();
		answers.findViewById(R.id.option_check_4).performClick();
		answers.findViewById(R.id.positiveButton).performClick();
		Intent[] page = {null};
		// The page intent arrives asynchronously, so it is polled and kept in the one-slot array.
		waitFor(() -> (page[0] = next()) != null);
		assertEquals(WebActivity.class.getName(), page[0].getComponent().getClassName());
		// The url extra is the rate URL string with the package name appended directly, with no
		// separator added.
		assertEquals(app.getString(R.string.pref_rate_url) + app.getPackageName(), page[0].getStringExtra("url"));
	}
}
