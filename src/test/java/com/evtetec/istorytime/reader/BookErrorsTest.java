/*
 * Damages an installed book in different ways, opens it in READ_TO_ME, and checks which alert the
 * reader shows. The cases are a deleted plist, a truncated plist, a page whose transition key is
 * renamed, and a book whose images are gone. shown() scans every dialog shown so far, so it finds
 * the alert even if another dialog appeared after it.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;
import com.evtetec.istorytime.service.BookFileManager;

public class BookErrorsTest extends ReaderTest {

	/** Whether one of the alerts the reader showed carries the message. */
	private boolean shown(int message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && app.getString(message).equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return true;
			}
		}
		return false;
	}

	private BookActivity openBroken() throws Exception {
		return open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
	}

	@Test
	public void aMissingBookFileIsReported() throws Exception {
		install(BOOK, false);
		// The book is installed first, then its plist is deleted, so opening fails when looking
		// the file up.
		BookFileManager.getManager(BOOK).getBookPlistFile(false).delete();
		openBroken();
		assertTrue(shown(R.string.book_file_not_found));
	}

	@Test
	public void aBookFileThatDoesNotParseIsReported() throws Exception {
		install(BOOK, false);
		// The plist is overwritten with unclosed tags, so the file exists but cannot be parsed.
		try (FileWriter w = new FileWriter(BookFileManager.getManager(BOOK).getBookPlistFile(false))) {
			w.write("<plist><dict><key>header</key>");
		}
		openBroken();
		assertTrue(shown(R.string.book_parse_exception));
	}

	@Test
	public void aBookWithoutAPageTransitionOpens() throws Exception {
		// Renaming the transition key leaves the first page without a transition, and the page
		// must still reach PLAYING within 3 s.
		BookActivity a = openEdited("<key>transition</key>", "<key>no_transition</key>", BookStateType.READ_TO_ME, 0);
		runUntil(() -> state(a) == ReaderStates.PLAYING, 3000);
	}

	@Test
	public void aBookWithoutItsArtIsUnavailableAndCloses() throws Exception {
		install(BOOK, false);
		File plist = BookFileManager.getManager(BOOK).getBookPlistFile(false);
		// Every file in the images folder next to the plist is deleted. After the error alert is
		// dismissed, 50 ms of running lets the activity finish.
		for (File f : new File(plist.getParentFile(), "images").listFiles()) {
			f.delete();
		}
		BookActivity a = openBroken();
		assertEquals(a.getString(R.string.book_error_message), shownAlertMessage());
		ShadowDialog.getLatestDialog().dismiss();
		run(50);
		assertTrue(a.isFinishing());
	}
}
