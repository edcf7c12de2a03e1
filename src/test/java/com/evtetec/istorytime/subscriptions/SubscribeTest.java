/*
 * Subscribes to the monthly plan twice. While billing answers unpaid, the store shows the
 * billing-unavailable alert and UserManager holds no subscription. After
 * InAppBillingService.setPaid(true), the subscription must be stored with its product id and an
 * expiry 30 days out. A thank-you screen marked as a subscription must open, and the service must
 * record the same transaction.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.vending.billing.InAppBillingService;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.service.UserManager;

public class SubscribeTest extends SubscriptionTest {

	@Test
	public void aSubscriptionIsStoredAndRecordedWithTheServiceOnlyWhenTheStoreAnswersPaid() throws Exception {
		subscribe(R.id.top_button_frame);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.purchase_error_billing_unavailable), Shadows.shadowOf(alert).getMessage().toString());
		// Dismissing the alert clears the way for the second attempt.
		alert.dismiss();
		assertNull(UserManager.getUserManager().getCurrentSubscription());
		assertFalse(UserManager.getUserManager().hasValidSubscription());

		InAppBillingService.setPaid(true);
		// Taken in seconds before subscribing, the same unit that getExpirationDate is compared
		// in.
		long now = System.currentTimeMillis() / 1000;
		subscribe(R.id.top_button_frame);
		waitFor(() -> UserManager.getUserManager().hasValidSubscription());
		Subscription sub = UserManager.getUserManager().getCurrentSubscription();
		assertEquals("com.evtetec.sub.month", sub.getIdentifier());
		// 2592000 seconds is 30 days (30 × 86400). The delta of 5 absorbs the seconds that pass
		// between taking now and the purchase.
		assertEquals(now + 2592000, sub.getExpirationDate(), 5);
		Intent thanks = next();
		assertEquals(ThankYouPurchaseActivity.class.getName(), thanks.getComponent().getClassName());
		assertTrue(thanks.getBooleanExtra(ThankYouPurchaseActivity.IS_SUBSCRIPTION, false));

		assertEquals("com.evtetec.sub.month", recordedWithTheService(sub.getTransactionId()).getIdentifier());
	}
}
