/*
 * Checks the table of contents the fold button opens. Opening it pauses the reading, closing it
 * without a choice resumes it, and choosing a page jumps there. Leaving the app clears the
 * background player, and on return the contents show and the page waits until they are closed.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;

public class PauseAndJumpTest extends ReaderTest {

	@Test
	public void tableOfContentsPausesTheReadingAndJumpsToAPage() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
		run(2000);
		a.findViewById(R.id.foldCloseButton).performClick();
		run(500);
		assertEquals(ReaderStates.PAUSED, state(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar_layout).getVisibility());
		Gallery pages = (Gallery) a.findViewById(R.id.listView);
		// The gallery holds one cell per page, three here, and getView(2) builds the third page's
		// cell with its page label and thumbnail.
		assertEquals(3, pages.getAdapter().getCount());
		View cell = pages.getAdapter().getView(2, null, pages);
		assertEquals(a.getString(R.string.page_prefix) + " 3", ((TextView) cell.findViewById(R.id.pageText)).getText().toString());
		assertNotNull(((ImageView) cell.findViewById(R.id.thumbImage)).getDrawable());

		// closed without a choice, the narration goes on
		a.findViewById(R.id.foldCloseButton).performClick();
		run(500);
		assertEquals(ReaderStates.PLAYING, state(a));

		a.findViewById(R.id.foldCloseButton).performClick();
		run(500);
		// Choosing position 2 jumps to the third page. 1500 ms later its text3 layer exists and
		// the page is playing.
		pages.performItemClick(cell, 2, 2);
		run(1500);
		assertNotNull(layer(a, "text3"));
		assertEquals(ReaderStates.PLAYING, state(a));
	}

	@Test
	public void leavingTheAppStopsTheReadingUntilTheContentsAreClosedOnReturn() throws Exception {
		install(BOOK, false);
		ActivityController<BookActivity> c = open(bookIntent(BOOK, BookStateType.READ_TO_ME));
		BookActivity a = c.get();
		run(2000);
		// Pausing, losing focus and stopping act out leaving the app, after which backgroundPlayer
		// is null.
		c.pause().windowFocusChanged(false).stop();
		assertNull(field(field(a, "pageReader"), "backgroundPlayer"));
		// Restarting through resume with focus regained acts out the return. The page stays out of
		// PLAYING until the fold button closes the contents, and the first page's text1 is then
		// shown.
		c.restart().start().resume().windowFocusChanged(true);
		run(1500);
		// back in the app the table of contents shows and the page waits
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar_layout).getVisibility());
		assertNotEquals(ReaderStates.PLAYING, state(a));
		a.findViewById(R.id.foldCloseButton).performClick();
		run(1200);
		assertEquals(ReaderStates.PLAYING, state(a));
		assertNotNull(layer(a, "text1"));
	}
}
