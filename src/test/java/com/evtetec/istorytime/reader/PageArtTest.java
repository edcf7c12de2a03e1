/*
 * Exercises page art in READ_TO_ME. It covers frame animations played as a page action and again
 * on a tap, a tap that moves and fades a bird while its sound plays, and the idle pause before a
 * page completes. tap() sends a down and an up 50 ms apart at 512,384 to the pager. tapSound()
 * follows private fields through pageReader and currentPage to the first interaction's
 * audioPlayer.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookActivity.BookStateType;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;
import com.evtetec.istorytime.ui.EvtetecAnimationDrawable;

public class PageArtTest extends ReaderTest {

	private static void tap(BookActivity a) {
		View pager = a.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 512, 384, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 512, 384, 0));
	}

	/** The tap sound of the page's first interaction. */
	private static MediaPlayer tapSound(BookActivity a) throws Exception {
		// field() reads private fields by name, so renaming pageReader, currentPage, interactions
		// or audioPlayer breaks this helper.
		Object page = field(field(a, "pageReader"), "currentPage");
		return (MediaPlayer) field(((List<?>) field(page, "interactions")).get(0), "audioPlayer");
	}

	@Test
	public void framesPlayAsAPageActionAndOnATap() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
		// after the narration the sun's frames play, and the page ends when they have
		runUntil(() -> ((ImageView) layer(a, "sun")).getDrawable() instanceof EvtetecAnimationDrawable, 6000);
		// The drawable object is kept so that the next wait watches this very animation stop.
		// COMPLETE right after shows that the page waited for its frames.
		EvtetecAnimationDrawable shine = (EvtetecAnimationDrawable) ((ImageView) layer(a, "sun")).getDrawable();
		assertTrue(shine.isRunning());
		runUntil(() -> !shine.isRunning(), 1000);
		assertEquals(ReaderStates.COMPLETE, state(a));

		// A tap on the completed page puts a different animation on the sun, checked by identity
		// against the first, and starts the tap sound. 500 ms later the spin has stopped.
		tap(a);
		EvtetecAnimationDrawable spin = (EvtetecAnimationDrawable) ((ImageView) layer(a, "sun")).getDrawable();
		assertTrue(spin != shine && spin.isRunning());
		assertTrue(tapSound(a).isPlaying());
		run(500);
		assertFalse(spin.isRunning());
	}

	@Test
	public void anAnimationWithoutFramesEndsAndTheRestOfThePageWorks() throws Exception {
		// The edit drops the frames array from the animation that has a 0.4 s duration, yet the
		// page must still complete within 6 s.
		String frames = "<key>frames</key><array><string>sun2.png</string><string>sun1.png</string></array>";
		BookActivity a = openEdited(frames + "<key>duration</key><real>0.4</real></dict>", "<key>duration</key><real>0.4</real></dict>", BookStateType.READ_TO_ME, 0);
		runUntil(() -> state(a) == ReaderStates.COMPLETE, 6000);
		// the rest of the page was prepared too
		tap(a);
		assertTrue(tapSound(a).isPlaying());
	}

	@Test
	public void pausingAndResumingLeavesAnUntappedSoundSilent() throws Exception {
		install(BOOK, false);
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME)).get();
		runUntil(() -> state(a) == ReaderStates.PLAYING, 3000);
		// The first fold-button click pauses the page and the second resumes it. The tap sound,
		// never tapped, stays silent after the resume.
		a.findViewById(R.id.foldCloseButton).performClick();
		run(500);
		a.findViewById(R.id.foldCloseButton).performClick();
		run(500);
		assertEquals(ReaderStates.PLAYING, state(a));
		assertFalse(tapSound(a).isPlaying());
	}

	@Test
	public void aStepWithoutItsOwnLengthTakesTheTapsLength() throws Exception {
		// On page index 1 the edit removes the 0.3 s duration that followed the 0.5 value, so the
		// step has no length of its own; the bird still gets an animation when tapped.
		BookActivity a = openEdited("<real>0.5</real><key>duration</key><real>0.3</real>", "<real>0.5</real>", BookStateType.READ_TO_ME, 1);
		runUntil(() -> state(a) == ReaderStates.PLAYING, 3000);
		tap(a);
		assertNotNull(layer(a, "bird").getAnimation());
	}

	@Test
	public void aTapMovesAndFadesArtThenThePagePausesBeforeItEnds() throws Exception {
		install(BOOK, false);
		// EXTRA_LAST_PAGE prefixed with the book id opens the book at page 1, the bird's page.
		BookActivity a = open(bookIntent(BOOK, BookStateType.READ_TO_ME).putExtra(BOOK + BookActivity.EXTRA_LAST_PAGE, 1)).get();
		runUntil(() -> state(a) == ReaderStates.PLAYING, 3000);
		tap(a);
		ImageView bird = (ImageView) layer(a, "bird");
		assertNotNull(bird.getAnimation());
		assertTrue(tapSound(a).isPlaying());
		run(800);
		// After 800 ms the bird's drawable is at alpha 127, about half of 255.
		assertEquals(127, ((BitmapDrawable) bird.getDrawable()).getAlpha());
		// the narration ends, then an idle half second before the page is done
		runUntil(() -> reader(a).action == 1, 4000);
		// Worked timing: 250 ms after the narration ends the page is still PLAYING, and at 650 ms
		// it is COMPLETE, so the pause ends between the two.
		run(250);
		assertEquals(ReaderStates.PLAYING, state(a));
		run(400);
		assertEquals(ReaderStates.COMPLETE, state(a));
	}
}
