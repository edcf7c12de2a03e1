/*
 * Launches the store with the restoreRequest, consumeRequest and syncRequest extras and reads the
 * alert each one raises. With no parent signed in, a sync must be refused. After signing in and
 * redeeming a two-book promo code directly with the service, a sync must put both books on the
 * shelf as full copies that are not yet installed.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.PromoCodeRequest;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;

public class RestoreSyncTest extends StoreTest {

	@Test
	public void theBillingStoreHasNothingToRestoreOrConsume() throws Exception {
		signIn();
		openStore(new Intent().putExtra("restoreRequest", true));
		assertEquals(app.getString(R.string.restore_purchases_none_found), alertMessage());
		openStore(new Intent().putExtra("consumeRequest", "com.evtetec.sc.smurfette"));
		assertEquals("Error", alert().getTitle().toString());
	}

	@Test
	public void syncPutsTheAccountsBooksOnTheShelf() throws Exception {
		openStore(new Intent().putExtra("syncRequest", true));
		assertEquals(app.getString(R.string.sync_purchase_not_logged_in_message), alertMessage());

		Parent parent = signIn();
		// the account owns two books on the service
		new PromoCodeRequest(app, "TWOBOOKS", parent, null).execute();
		openStore(new Intent().putExtra("syncRequest", true));
		// The success message is a format string, and 2 fills in its count of synced books.
		assertEquals(String.format(app.getString(R.string.sync_purchases_success), 2), alertMessage());
		for (String id : new String[] {"com.evtetec.moonpicnic", "com.evtetec.rainyday"}) {
			ShelfBook book = Librarian.getLibrarian().findBookOnShelf(id);
			assertFalse(book.isPreview());
			// Sync only places the books on the shelf; nothing here has downloaded them.
			assertFalse(book.isInstalled());
		}
	}
}
