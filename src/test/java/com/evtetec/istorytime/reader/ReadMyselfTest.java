/*
 * Checks the read-to-myself mode of the reader on the installed book. Text layers fade in with no
 * word highlight and no background player. The reader state ends as COMPLETE or PAUSED depending
 * on whether blocks remain, and a swipe or the next-page button moves on. Time is advanced only
 * through run, in 50 ms steps of the main looper. Layers are found by tag on the page the pager
 * shows now, so every check after a page change reads the new page.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;

public class ReadMyselfTest extends ReaderTest {

	/**
	 * Sends a down, move and up sequence sharing one down time straight to the pager. It drags
	 * from x=800 to x=200 at y=400 over 20 ms, a right-to-left gesture the pager sees without a
	 * real screen.
	 */
	private static void swipeLeft(BookActivity a) {
		View pager = a.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 400, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, 400, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 400, 0));
	}

	@Test
	public void silentReadingStepsThroughBlocksAndPages() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_MYSELF)).get();
		// 2500 ms is 50 looper steps of 50 ms, long enough for the fade-in to finish and the block
		// to end.
		run(2500);
		// the text fades in without narration, highlighting or music
		assertEquals(1f, layer(a, "text1").getAlpha(), 0.01);
		assertEquals(0, highlighted(layer(a, "text1")));
		// The player field is read by reflection; null means no background music was ever started
		// in this mode.
		assertNull(field(field(a, "pageReader"), "backgroundPlayer"));
		assertEquals(ReaderStates.COMPLETE, state(a));

		// The swipe moves to the next page, so the later lookups by tag find text2 on the newly
		// shown page.
		swipeLeft(a);
		run(1500);
		assertNotNull(layer(a, "text2"));
		a.findViewById(R.id.nextPageButton).performClick();
		run(2000);
		// page 3 stops after its first block
		assertEquals(1f, layer(a, "text3").getAlpha(), 0.01);
		assertEquals(0f, layer(a, "text3b").getAlpha(), 0.01);
		// PAUSED rather than COMPLETE because the page still has a block left, which the next
		// click shows.
		assertEquals(ReaderStates.PAUSED, state(a));

		a.findViewById(R.id.nextPageButton).performClick();
		run(2000);
		// The second block replaces the first: the first text layer is faded out while the second
		// is fully shown.
		assertEquals(0f, layer(a, "text3").getAlpha(), 0.01);
		assertEquals(1f, layer(a, "text3b").getAlpha(), 0.01);
		// past the last block of the last page the table of contents opens
		a.findViewById(R.id.nextPageButton).performClick();
		run(500);
		// The top bar becoming visible is how the opened table of contents is detected.
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar_layout).getVisibility());
	}

	@Test
	public void aMiddleBlockIsShownBeforeTheLast() throws Exception {
		// Every occurrence of this closing text in the plist is replaced. The original dict
		// targeting text3b stays, a hide narration dict also targeting text3b follows, then a play
		// narration dict for text3.
		String last = "<key>target</key><string>text3b</string></dict>";
		BookActivity a = openEdited(last, last + "<dict><key>type</key><string>hide narration</string>" + last
				+ "<dict><key>type</key><string>play narration</string><key>target</key><string>text3</string></dict>", BookStateType.READ_TO_MYSELF, 2);
		run(2500);
		// The inserted blocks make the page pause first, and one click later text3b is shown.
		assertEquals(ReaderStates.PAUSED, state(a));
		a.findViewById(R.id.nextPageButton).performClick();
		run(1500);
		assertEquals(1f, layer(a, "text3b").getAlpha(), 0.01);
	}
}
