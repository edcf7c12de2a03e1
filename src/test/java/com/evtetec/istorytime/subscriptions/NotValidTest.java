/*
 * Puts an installed book that came from a subscription on the shelf and checks that it stays
 * locked until the account holds a paid subscription. Until then, tapping its glass in the library
 * or the yellow button on its info screen opens SubscriptionActivity, and the info screen
 * withholds the read label. After paidSubscription, the info screen shows the read label and the
 * glass over the cover is INVISIBLE.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.SubscriptionActivity;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;

public class NotValidTest extends SubscriptionTest {
	private static final String BOOK = "com.evtetec.rainyday";

	/** The glass over the book's cover on the shelf. */
	private static View glass(Activity library) {
		// The book's index among the owned shelf books is the tag its glass view carries. The book
		// must be on the shelf, or get runs past the end of the list and throws.
		int position = 0;
		while (!Librarian.getLibrarian().getOwnedBooksOnShelf().get(position).getIdentifier().equals(BOOK)) {
			position++;
		}
		return glass(library.getWindow().getDecorView(), position);
	}

	private static View glass(View view, int position) {
		// Searches the view tree depth-first for the glass whose tag equals the shelf position.
		// Because position is boxed to Integer for equals, a tag stored as any other type never
		// matches.
		if (view.getId() == R.id.bookImageGlass && view.getTag().equals(position)) {
			return view;
		}
		// The instanceof check gives a leaf view zero iterations, so the search falls through to
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = glass(((ViewGroup) view).getChildAt(i), position);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private BookInfoActivity bookInfo() {
		return Robolectric.buildActivity(BookInfoActivity.class, new Intent(app, BookInfoActivity.class).putExtra("identifier", BOOK)).setup().get();
	}

	private static String readButton(Activity info) {
		return ((TextView) info.findViewById(R.id.pinkButtonText)).getText().toString();
	}

	@Test
	public void aSubscriptionBookIsReadOnlyWithAValidSubscriptionAndOtherwiseLeadsToTheOffer() throws Exception {
		storeLoaded();
		ShelfBook book = new ShelfBook(Librarian.getLibrarian().findStoreProduct(BOOK), false);
		book.setFromSubscription(true);
		// Marking the book installed leaves the subscription check as the only thing that can
		// block reading it.
		book.setInstalled(true);
		Librarian.getLibrarian().addNewBook(book);

		glass(Robolectric.setupActivity(LibraryActivity.class)).performClick();
		assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());
		BookInfoActivity info = bookInfo();
		assertNotEquals(app.getString(R.string.book_info_read), readButton(info));
		info.findViewById(R.id.yellow_button_frame).performClick();
		assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());

		paidSubscription();
		assertEquals(app.getString(R.string.book_info_read), readButton(bookInfo()));
		// A fresh library activity is built so that its glass reflects the paid subscription.
		assertEquals(View.INVISIBLE, glass(Robolectric.setupActivity(LibraryActivity.class)).getVisibility());
	}
}
