/*
 * With a paid subscription, downloads a book through it, then a free book, deletes the first and
 * asks the store to sync. The sync must report nothing found, which shows that a subscription book
 * is not brought back as a purchase.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.database.Librarian;

public class SubscriptionDownloadTest extends SubscriptionTest {
	private static final String BOOK = "com.evtetec.rainyday";

	/**
	 * Builds the info screen, taps the download button and waits until the shelf copy is
	 * installed. The wait calls isInstalled on findBookOnShelf's result, so the tap must have
	 * shelved the book before the first poll.
	 */
	private void download(String id) throws InterruptedException {
		Robolectric.buildActivity(BookInfoActivity.class, new Intent(app, BookInfoActivity.class).putExtra("identifier", id)).setup().get()
				.findViewById(R.id.pinkButtonFrame).performClick();
		waitFor(() -> Librarian.getLibrarian().findBookOnShelf(id).isInstalled());
	}

	@Test
	public void aBookDownloadedThroughTheSubscriptionIsNotSyncedBackAsBought() throws Exception {
		paidSubscription();
		storeLoaded();
		download(BOOK);
		// the next download reports the installed subscription book to the service
		download("com.evtetec.littleboat");
		// Deleting the local copy means a sync that treated the book as bought would have put it
		// back.
		Librarian.getLibrarian().deleteBook(Librarian.getLibrarian().findBookOnShelf(BOOK));

		Robolectric.buildActivity(StoreActivity.class, new Intent(app, StoreActivity.class).putExtra("syncRequest", true)).setup();
		assertEquals(app.getString(R.string.sync_purchases_none_found), alertMessage());
	}
}
