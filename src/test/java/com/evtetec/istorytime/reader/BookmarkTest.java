/*
 * Checks what the reader keeps about a reading. That covers the read count and the pending
 * bookReadCache entry when a full book opens, and the last page of each reading mode, saved in a
 * preferences file named after the book. It also covers the resume offer BookLaunchActivity makes
 * from that page: a saved page brings an alert whose positive button starts BookActivity with the
 * resume extra, while a book played to completion starts with no prompt.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.utils.Settings;

public class BookmarkTest extends ReaderTest {

	@Test
	public void eachOpeningOfTheFullBookIsRecordedWithTheService() throws Exception {
		install(BOOK, false);
		// Only create() is run, so the read count and the cache entry are already in place once
		// the activity is created.
		Robolectric.buildActivity(BookActivity.class, bookIntent(BOOK, BookStateType.AUTO_PLAY)).create();
		assertEquals(1, Librarian.getLibrarian().findBookOnShelf(BOOK).getReadCount());
		// The id stays in the bookReadCache preference string until waitFor sees it removed.
		assertTrue(Settings.get().getPrefs().getString("bookReadCache", "").contains(BOOK));
		// the service keeps the read, and the app drops what it kept
		waitFor(() -> !Settings.get().getPrefs().getString("bookReadCache", "").contains(BOOK));
	}

	@Test
	public void theLastPageOfAModeIsOfferedAgain() throws Exception {
		install(BOOK, false);
		ActivityController<BookActivity> c = open(bookIntent(BOOK, BookStateType.READ_TO_ME));
		// After 1500 ms of the first page the next-page button moves to page index 1. The last
		// page is checked only after the activity is finished and torn down through pause, stop
		// and destroy.
		run(1500);
		c.get().findViewById(R.id.nextPageButton).performClick();
		run(1000);
		c.get().finish();
		c.pause().stop().destroy();
		SharedPreferences pages = app.getSharedPreferences(BOOK, 0);
		// Worked: one turn from page 0 stores 1 under LAST_READTOME, and since AUTO_PLAY was never
		// used its key is absent.
		assertEquals(1, pages.getInt("LAST_READTOME", 0));
		assertFalse(pages.contains("LAST_AUTOPLAY"));

		BookLaunchActivity launch = Robolectric.buildActivity(BookLaunchActivity.class, new Intent(app, BookLaunchActivity.class).putExtra("identifier", BOOK)).setup().get();
		// Read to me on a book with a saved page shows the resume alert, and its positive button
		// records a new BookActivity intent after 50 ms.
		launch.findViewById(R.id.launchReadToMeButton).performClick();
		assertEquals(launch.getString(R.string.alert_message), shownAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(50);
		Intent resume = shadowOf(launch).getNextStartedActivity();
		// The intent carries resume_book as true, and opening it lands on the second page, whose
		// text2 layer exists.
		assertTrue(resume.getBooleanExtra(launch.getString(R.string.resume_book), false));
		BookActivity again = open(resume).get();
		assertNotNull(layer(again, "text2"));
	}

	@Test
	public void aBookPlayedToItsEndIsNotOfferedAgain() throws Exception {
		install(BOOK, false);
		ActivityController<BookActivity> c = open(bookIntent(BOOK, BookStateType.AUTO_PLAY));
		// The reader gets up to 30 s to reach the last page's text3 layer in the COMPLETE state,
		// which counts as playing the book to its end.
		runUntil(() -> layer(c.get(), "text3") != null && state(c.get()) == ReaderStates.COMPLETE, 30000);
		c.get().finish();
		c.pause().stop().destroy();

		BookLaunchActivity launch = Robolectric.buildActivity(BookLaunchActivity.class, new Intent(app, BookLaunchActivity.class).putExtra("identifier", BOOK)).setup().get();
		launch.findViewById(R.id.launchAutoplayButton).performClick();
		// No alert is shown, and the autoplay button starts BookActivity directly.
		assertNull(shownAlertMessage());
		assertEquals(BookActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}
}
