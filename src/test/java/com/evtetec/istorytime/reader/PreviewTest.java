/*
 * Opens a paid book installed as a preview and checks what the preview allows. It shows fewer
 * pages than the book has, counts no read, and ends on a preview screen whose buttons lead to the
 * store with a purchase request for the book, to BookInfoTapJoyActivity, and to the store again.
 * click() clicks a view and returns the intent it started.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.activity.BookInfoTapJoyActivity;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.database.Librarian;

public class PreviewTest extends ReaderTest {

	private static Intent click(BookActivity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aPreviewStopsAtItsPagesAndOffersTheBook() throws Exception {
		install(PAID, true);
		BookLaunchActivity launch = Robolectric.buildActivity(BookLaunchActivity.class, new Intent(app, BookLaunchActivity.class).putExtra("identifier", PAID)).setup().get();
		// The launch title is the book_launch_preview text, not the book's own title.
		assertEquals(app.getString(R.string.book_launch_preview), ((TextView) launch.findViewById(R.id.launchTitleText)).getText().toString());

		BookActivity a = open(bookIntent(PAID, BookStateType.READ_TO_ME)).get();
		// the preview's book has two pages and allows one
		assertEquals(1, ((Gallery) a.findViewById(R.id.listView)).getAdapter().getCount());
		// Opening a preview leaves the read count at 0.
		assertEquals(0, Librarian.getLibrarian().findBookOnShelf(PAID).getReadCount());
		run(2000);
		a.findViewById(R.id.nextPageButton).performClick();
		run(500);
		// Turning past the one allowed page shows the end-of-preview layout instead of page 2. The
		// yellow button frame is gone, and the pink button's text ends in the book's price.
		assertEquals(View.VISIBLE, a.findViewById(R.id.end_of_preview_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.yellow_button_frame).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.pinkButtonText)).getText().toString().endsWith("$1.99"));

		Intent buy = click(a, R.id.pinkButton);
		assertEquals(StoreActivity.class.getName(), buy.getComponent().getClassName());
		// The store intent names the book under purchaseRequest.
		assertEquals(PAID, buy.getStringExtra("purchaseRequest"));
		assertEquals(BookInfoTapJoyActivity.class.getName(), click(a, R.id.blueButton).getComponent().getClassName());
		assertEquals(StoreActivity.class.getName(), click(a, R.id.preview_browse_store).getComponent().getClassName());
		// Inside a preview, the back-to-books button leads to the store rather than the library.
		assertEquals(StoreActivity.class.getName(), click(a, R.id.backBooksButton).getComponent().getClassName());
	}
}
