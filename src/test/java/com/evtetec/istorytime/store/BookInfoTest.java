/*
 * Tests the store's book info screen, opened through the base class's info helper once the store
 * is loaded. The labels and visibility of its pink, green and yellow button frames depend on
 * whether a book is owned, priced, free, unpublished or neither, and on whether a parent is signed
 * in. The last test writes an oversized title and description into a catalogue product by
 * reflection and checks where the text ends up and that the screen can draw.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.ForceSignUpActivity;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.UserManager;

public class BookInfoTest extends StoreTest {

	private static String text(BookInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bookInfoOffersWhatOwnershipPriceFreeFlagAndSubscriptionAllow() throws Exception {
		signIn();
		openStore(new Intent());
		// A free book for a signed-in parent offers a plain download.
		assertEquals(app.getString(R.string.book_info_download), text(info("com.evtetec.littleboat"), R.id.pinkButtonText));

		BookInfoActivity a = info("com.evtetec.moonpicnic");
		assertEquals(app.getString(R.string.book_info_preview), text(a, R.id.greenButtonText));
		// A priced book shows buy with its price on a second line, plus a preview button, and its
		// yellow frame is gone.
		assertEquals(app.getString(R.string.book_info_buy) + "\n$1.99", text(a, R.id.pinkButtonText));
		assertEquals(View.GONE, a.findViewById(R.id.yellow_button_frame).getVisibility());

		a = info("com.evtetec.rainyday");
		// Here the green frame is hidden but keeps its space, and the yellow frame is shown
		// instead.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.greenButtonFrame).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.yellow_button_frame).getVisibility());

		// Marking the shelf copy installed and saving it with updateBook turns the pink button
		// into read.
		ShelfBook owned = Librarian.getLibrarian().findBookOnShelf("com.evtetec.robinhood2");
		owned.setInstalled(true);
		Librarian.getLibrarian().updateBook(owned);
		assertEquals(app.getString(R.string.book_info_read), text(info("com.evtetec.robinhood2"), R.id.pinkButtonText));

		// a free book without a parent signed in: unlocking it means signing up
		UserManager.getUserManager().logoutParent();
		a = info("com.evtetec.littleboat");
		assertEquals(app.getString(R.string.book_info_unlock), text(a, R.id.pinkButtonText));
		a.findViewById(R.id.pinkButtonFrame).performClick();
		assertEquals(ForceSignUpActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void anUnpublishedBookCannotBeBought() throws Exception {
		signIn();
		openStore(new Intent());
		BookInfoActivity a = info("com.evtetec.sleepyowl");
		assertEquals(app.getString(R.string.buy_book_na), text(a, R.id.pinkButtonText));
		a.findViewById(R.id.pinkButtonFrame).performClick();
		// Tapping the unavailable button only shows an alert; no activity starts, so next() gives
		// null.
		assertEquals(app.getString(R.string.book_unavailable_message), alertMessage());
		assertNull(next());
	}

	@Test
	public void aTitleLongerThanTheImageLeavesTheWholeDescriptionBelowAndDraws() throws Exception {
		openStore(new Intent());
		Product book = Librarian.getLibrarian().findStoreProduct("com.evtetec.moonpicnic");
		// ReflectionHelpers writes the product's private fields: a title repeated 12 times runs
		// past the cover image, and the description repeats 20 times.
		ReflectionHelpers.setField(book, "title", "The Moon Picnic, ".repeat(12));
		ReflectionHelpers.setField(book, "longDescription", "Supper among the stars. ".repeat(20));
		BookInfoActivity a = info(book.getId());
		// A second of main looper time lets the layout work the screen posts run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// dispatchOnPreDraw returns true when a listener cancels the draw, so false means the
		// layout has settled and the view draws.
		assertFalse(a.findViewById(R.id.longDescription).getViewTreeObserver().dispatchOnPreDraw());
		// The whole trimmed description ends up in overflowText below the image.
		assertEquals(book.getLongDescription().trim(), text(a, R.id.overflowText));
	}
}
