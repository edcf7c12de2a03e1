/*
 * Drives a purchase of one book from its info screen through the store. One run leaves billing
 * unpaid; the other first calls InAppBillingService.setPaid(true). The paid run expects the book
 * on the shelf as a full copy, a thank-you screen, the book installed and the service listing it
 * among the account's products.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;

import com.android.vending.billing.InAppBillingService;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;

public class BuyTest extends StoreTest {

	private static final String MOON = "com.evtetec.moonpicnic";

	/** Taps buy on the book's info screen and takes the request to the store. */
	private void buy() throws Exception {
		info(MOON).findViewById(R.id.pinkButtonFrame).performClick();
		Intent request = next();
		assertEquals(StoreActivity.class.getName(), request.getComponent().getClassName());
		// The request carries the product id in the purchaseRequest extra, and openStore replays
		// it as a real store launch.
		assertEquals(MOON, request.getStringExtra("purchaseRequest"));
		openStore(request);
	}

	@Test
	public void anUnpaidPurchaseShowsTheErrorAndGrantsNoBook() throws Exception {
		signIn();
		openStore(new Intent());
		buy();
		assertEquals(app.getString(R.string.purchase_error_billing_unavailable), alertMessage());
		assertNull(Librarian.getLibrarian().findBookOnShelf(MOON));
		// A null from next() shows that the failed purchase started no further screen, such as the
		// thank-you one.
		assertNull(next());
	}

	@Test
	public void aPaidPurchaseIsGrantedRecordedAndDownloaded() throws Exception {
		final Parent parent = signIn();
		openStore(new Intent());
		InAppBillingService.setPaid(true);
		buy();
		waitFor(() -> Librarian.getLibrarian().findBookOnShelf(MOON) != null);
		assertEquals(ThankYouPurchaseActivity.class.getName(), next().getComponent().getClassName());
		assertFalse(Librarian.getLibrarian().findBookOnShelf(MOON).isPreview());
		waitForInstalled(MOON);
		// ownedOnService makes a network request, so any exception is treated as not yet recorded
		// and waitFor polls again.
		waitFor(() -> {
			try {
				return ownedOnService(parent).contains(MOON);
			} catch (Exception e) {
				return false;
			}
		});
	}
}
