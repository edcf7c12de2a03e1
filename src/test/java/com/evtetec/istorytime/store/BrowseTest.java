/*
 * Checks the store's catalogue screen against the running story server. After openStore has waited
 * for the list adapter, the test counts the rows, waits for two images and reads one book row. It
 * then expects a tap on the My Books button to ask for the library with FLAG_ACTIVITY_CLEAR_TOP. A
 * second case takes a ServerSocket from serviceDown so loading fails, and checks the failure text
 * and the retry button. Its finally block closes that socket and restarts the server so later
 * tests find it running.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.StoreActivity;

public class BrowseTest extends StoreTest {

	@Test
	public void storeListsTheCatalogueWithThumbnailsAndPricesAndItsTabLeadsToTheLibrary() throws Exception {
		StoreActivity store = openStore(new Intent());
		ListView list = (ListView) store.findViewById(R.id.storeListView);
		// The overlay must be GONE, not merely INVISIBLE, by the time openStore's wait for an
		// adapter has returned.
		assertEquals(View.GONE, store.findViewById(R.id.store_loading_overlay).getVisibility());
		// the spacer, the featured row, then the seven published books (the unpublished one is left out)
		assertEquals(9, list.getAdapter().getCount());
		// Following the row order in the count comment, child 1 is the featured row and child 2 is
		// the first book. Their images load asynchronously, so the test polls each drawable until
		// it is non-null.
		final View featured = list.getChildAt(1);
		waitFor(() -> ((ImageView) featured.findViewById(R.id.featured0_0)).getDrawable() != null);
		final View first = list.getChildAt(2);
		waitFor(() -> ((ImageView) first.findViewById(R.id.storeThumbView)).getDrawable() != null);

		// Passing a null convertView makes getView build row 6 fresh. After the spacer (0) and the
		// featured row (1), index 6 is the fifth book.
		View moon = list.getAdapter().getView(6, null, list);
		assertEquals("The Moon Picnic", ((TextView) moon.findViewById(R.id.bookTitleView)).getText());
		assertEquals("$1.99", ((TextView) moon.findViewById(R.id.localizedPrice)).getText());
		assertEquals(View.VISIBLE, moon.findViewById(R.id.storePreviewButton).getVisibility());

		store.findViewById(R.id.myBooksButton).performClick();
		Intent library = next();
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		// Masking the flags checks only for CLEAR_TOP, so any other flags set on the intent do not
		// fail the assertion.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void storeShowsItsFailureTextWhenTheServiceCannotBeReached() throws Exception {
		ServerSocket port = serviceDown();
		try {
			StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
			final TextView error = (TextView) store.findViewById(R.id.storeLoadingErrorText);
			waitFor(() -> error.getVisibility() == View.VISIBLE);
			assertEquals(app.getString(R.string.store_loading_failed), error.getText().toString());
			assertEquals(View.VISIBLE, store.findViewById(R.id.storeLoadingTryAgainButton).getVisibility());
		} finally {
			port.close();
			// Restarting here keeps the server up for the next test even when an assertion above
			// has thrown.
			server.StoryServer.start();
		}
	}
}
