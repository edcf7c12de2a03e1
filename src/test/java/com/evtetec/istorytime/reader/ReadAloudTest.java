/*
 * Covers narration in READ_TO_ME and AUTO_PLAY. It checks word highlighting while narration plays,
 * the page waiting after narration ends, and pages turning by themselves with the screen kept on.
 * It also checks that pages still complete when a sound file or a hidden target is absent, and
 * that music which cannot be prepared is let go.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;

public class ReadAloudTest extends ReaderTest {

	@Test
	public void readToMeNarratesWithHighlightingAndWaitsOnThePage() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
		// 1500 plus 600 ms lands in the middle of the narration, when the text is fully faded in
		// and only part of it is highlighted.
		run(1500 + 600);
		TextView text = (TextView) layer(a, "text1");
		assertEquals(1f, text.getAlpha(), 0.01);
		assertTrue(highlighted(text) > 0 && highlighted(text) < text.length());
		assertEquals(ReaderStates.PLAYING, state(a));
		assertTrue(((MediaPlayer) field(field(a, "pageReader"), "backgroundPlayer")).isPlaying());
		// Three more seconds finish the narration: every character is highlighted and the page is
		// COMPLETE, yet text1 remains because READ_TO_ME waits on the page.
		run(3000);
		assertEquals(text.length(), highlighted(text));
		assertEquals(ReaderStates.COMPLETE, state(a));
		assertNotNull(layer(a, "text1"));
	}

	@Test
	public void autoPlayTurnsThePagesAndKeepsTheScreenOn() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.AUTO_PLAY)).get();
		// The pager keeps the screen on at once, and after 2 s the window's FLAG_KEEP_SCREEN_ON
		// bit is set as well.
		assertTrue(a.findViewById(com.evtetec.istorytime.R.id.pager).getKeepScreenOn());
		run(2000);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		runUntil(() -> layer(a, "text2") != null, 6000);
	}

	@Test
	public void aNarrationWhoseSoundIsMissingStillEndsThePage() throws Exception {
		// The first page's narration points at missing.mp3, and the page must still reach COMPLETE
		// within 5 s.
		BookActivity a = openEdited("<string>page1.mp3</string>", "<string>missing.mp3</string>", BookStateType.READ_TO_ME, 0);
		runUntil(() -> state(a) == ReaderStates.COMPLETE, 5000);
	}

	@Test
	public void hidingATextThatIsNotOnThePageStillEndsThePage() throws Exception {
		// On page index 2 the hide step targets text9, a layer that page lacks.
		BookActivity a = openEdited("<key>target</key><string>text3</string></dict>", "<key>target</key><string>text9</string></dict>", BookStateType.READ_TO_ME, 2);
		runUntil(() -> state(a) == ReaderStates.COMPLETE, 6000);
	}

	@Test
	public void musicThatCannotBePreparedIsLetGo() throws Exception {
		// An empty music file name leaves the music unprepared, yet the page plays and
		// backgroundPlayer is null.
		BookActivity a = openEdited("<string>music.mp3</string>", "<string></string>", BookStateType.READ_TO_ME, 0);
		runUntil(() -> state(a) == ReaderStates.PLAYING, 3000);
		assertNull(field(field(a, "pageReader"), "backgroundPlayer"));
	}
}
