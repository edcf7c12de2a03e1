/*
 * Checks the reader's two exits from BookActivity: the back-to-books button, which starts
 * LibraryActivity, and the top bar's home button, which finishes the reader.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.activity.LibraryActivity;

public class LeavingTest extends ReaderTest {

	@Test
	public void theBooksHomeIconLeadsBackToItsLaunchScreenAndTheButtonToTheLibrary() throws Exception {
		install(BOOK, false);
		// the launch screen makes the book's home icon on its first drawing
		Robolectric.buildActivity(BookLaunchActivity.class, new Intent(app, BookLaunchActivity.class).putExtra("identifier", BOOK)).setup();
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
		ImageButton home = (ImageButton) a.findViewById(R.id.topBarHomeButton);
		// A width of 300 confirms that the icon the reader shows is the one the launch screen
		// made.
		assertEquals(300, home.getDrawable().getIntrinsicWidth());

		// The library start is read from the recorded intents, and the home click that follows
		// then leaves the reader finishing.
		a.findViewById(R.id.backBooksButton).performClick();
		assertEquals(LibraryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		home.performClick();
		assertTrue(a.isFinishing());
	}
}
