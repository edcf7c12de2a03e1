/*
 * Enters promo codes on a book's info screen after signing in and loading the store. A valid code
 * must make the info screen start the store with the granted ids in purchaseFromPromoRequest.
 * Replaying that intent puts both books on the shelf as full copies, opens a single thank-you
 * screen flagged isMultiple and downloads both books. A blank code and an unknown code must each
 * raise an alert and start nothing.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;
import com.evtetec.istorytime.database.Librarian;

public class PromoTest extends StoreTest {

	/**
	 * Set by openPromoEntry; submit reads it, so each test must call openPromoEntry first.
	 */
	private BookInfoActivity a;

	private void submit(String code) {
		((EditText) a.findViewById(R.id.promoCodeEdit)).setText(code);
		a.findViewById(R.id.promo_code_submit).performClick();
	}

	private void openPromoEntry() throws Exception {
		signIn();
		openStore(new Intent());
		a = info("com.evtetec.moonpicnic");
		a.findViewById(R.id.promoCodeText).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.promoCodeLayout).getVisibility());
	}

	@Test
	public void aValidCodeGrantsItsBooks() throws Exception {
		openPromoEntry();
		submit("twobooks");
		final Intent[] grant = new Intent[1];
		// The grant intent arrives asynchronously, so the one-slot array lets the lambda keep the
		// intent it polled.
		waitFor(() -> (grant[0] = next()) != null);
		assertEquals(StoreActivity.class.getName(), grant[0].getComponent().getClassName());
		assertEquals(Arrays.asList("com.evtetec.moonpicnic", "com.evtetec.rainyday"), grant[0].getStringArrayListExtra("purchaseFromPromoRequest"));

		openStore(grant[0]);
		assertFalse(Librarian.getLibrarian().findBookOnShelf("com.evtetec.moonpicnic").isPreview());
		assertFalse(Librarian.getLibrarian().findBookOnShelf("com.evtetec.rainyday").isPreview());
		Intent thanks = next();
		assertEquals(ThankYouPurchaseActivity.class.getName(), thanks.getComponent().getClassName());
		assertTrue(thanks.getBooleanExtra("isMultiple", false));
		// Only one thank-you screen is started for the two books.
		assertNull(next());
		waitForInstalled("com.evtetec.moonpicnic", "com.evtetec.rainyday");
	}

	@Test
	public void anEmptyOrInvalidCodeSaysWhy() throws Exception {
		openPromoEntry();
		// A code made only of spaces counts as missing, so the alert title is the missing-code
		// string.
		submit("  ");
		assertEquals(app.getString(R.string.promo_code_missing), alert().getTitle().toString());
		submit("NOSUCHCODE");
		assertEquals("Invalid promo code.", alertMessage());
		assertNull(next());
	}
}
