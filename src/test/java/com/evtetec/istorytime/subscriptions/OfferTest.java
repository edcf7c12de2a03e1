/*
 * Checks the subscription offer screen. Its three buttons must show the service's plans at the
 * store's prices, and only the half-year button shows the sale peel and the two sale lines.
 * Tapping that button must ask the store for the product through
 * REQUEST_SUBSCRIPTION_PURCHASE_INTENT. A second case loads the store, restarts the app and loads
 * the store again, then expects the offer to still show the month price.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.SubscriptionActivity;

public class OfferTest extends SubscriptionTest {

	/**
	 * Looks the text view up inside the given button frame, because the frames share child ids
	 * such as sale_peel.
	 */
	private static String text(SubscriptionActivity offer, int frame, int id) {
		return ((TextView) offer.findViewById(frame).findViewById(id)).getText().toString();
	}

	@Test
	public void theOfferShowsTheServicesSubscriptionsAtTheStorePricesAndATapAsksTheStoreForOne() throws Exception {
		SubscriptionActivity offer = openOffer();
		assertEquals("Read every book in the store", ((TextView) offer.findViewById(R.id.textViewTop)).getText().toString());
		assertEquals("1 month $4.99", text(offer, R.id.top_button_frame, R.id.topButtonText));
		assertEquals("6 months $23.99", text(offer, R.id.middle_button_frame, R.id.middleButtonText));
		assertEquals("1 year $39.99", text(offer, R.id.bottom_button_frame, R.id.bottomButtonText));
		// only the half year is on sale
		assertEquals("Save 20%", text(offer, R.id.middle_button_frame, R.id.topSale) + " " + text(offer, R.id.middle_button_frame, R.id.bottomSale));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.middle_button_frame).findViewById(R.id.sale_peel).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.top_button_frame).findViewById(R.id.sale_peel).getVisibility());

		offer.findViewById(R.id.middle_button_frame).performClick();
		Intent store = next();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		// The extra names the half-year product, matching the middle button that was tapped.
		assertEquals("com.evtetec.sub.halfyear", store.getStringExtra(StoreActivity.REQUEST_SUBSCRIPTION_PURCHASE_INTENT));
	}

	@Test
	public void afterARestartTheOfferCachedByTheStoreStillShowsThePrices() throws Exception {
		storeLoaded();
		startApp();
		storeLoaded();
		assertEquals("1 month $4.99", text(openOffer(), R.id.top_button_frame, R.id.topButtonText));
	}
}
