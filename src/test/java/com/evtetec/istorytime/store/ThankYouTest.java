/*
 * Opens the thank-you screen once with the isMultiple extra and once with isSubscription, and
 * checks the header and body strings each case picks. From the first screen, continue-shopping
 * must return to the store with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;

public class ThankYouTest extends StoreTest {

	/**
	 * Sets only the named boolean extra to true and leaves the other absent, so each call
	 * exercises one case.
	 */
	private ThankYouPurchaseActivity thanks(String extra) {
		return Robolectric.buildActivity(ThankYouPurchaseActivity.class, new Intent(app, ThankYouPurchaseActivity.class).putExtra(extra, true)).setup().get();
	}

	private static String text(ThankYouPurchaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void thankYouSaysWhatWasBoughtAndLeadsBackToTheStore() throws Exception {
		ThankYouPurchaseActivity a = thanks("isMultiple");
		assertEquals(app.getString(R.string.thank_you_header), text(a, R.id.headerText));
		assertEquals(app.getString(R.string.thank_you_body_multiple), text(a, R.id.bodyText));
		a.findViewById(R.id.continueShoppingButton).performClick();
		Intent store = next();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		// Masking the flags checks only for CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, store.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// This screen has isSubscription set and isMultiple absent.
		a = thanks("isSubscription");
		assertEquals(app.getString(R.string.thank_you_header_subscription), text(a, R.id.headerText));
		assertEquals(app.getString(R.string.thank_you_body_subscription), text(a, R.id.bodyText));
	}
}
