/*
 * Checks BookLaunchActivity for an installed book: its title and cover, a back arrow drawn from
 * the image the caller passes, and a hidden education corner button. It also checks one button per
 * BookStateType, each starting BookActivity with the book id and that mode's ordinal, and a back
 * arrow that finishes the screen.
 */
package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.ui.UIUtils;

public class LaunchScreenTest extends ReaderTest {

	private BookLaunchActivity launch(String id) {
		// back_button_image names the drawable the launch screen uses for its back arrow.
		Intent i = new Intent(app, BookLaunchActivity.class).putExtra("identifier", id).putExtra("back_button_image", R.drawable.button_back_to_books);
		return Robolectric.buildActivity(BookLaunchActivity.class, i).setup().get();
	}

	@Test
	public void showsTheBookAndStartsEachReadingMode() throws Exception {
		install(BOOK, false);
		BookLaunchActivity a = launch(BOOK);
		assertEquals("Robin Hood", ((TextView) a.findViewById(R.id.launchTitleText)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.launchCoverImage)).getDrawable());
		// the caller's arrow image, 7% of the screen's height
		ImageView back = (ImageView) a.findViewById(R.id.backArrow);
		// The arrow is within one pixel of 7% of the book screen height; if that height were 768,
		// the arrow would be about 53.76 pixels high.
		assertEquals(0.07 * UIUtils.getBookScreenSize(a).y, back.getDrawable().getIntrinsicHeight(), 1);
		assertEquals(View.GONE, a.findViewById(R.id.education_corner_button).getVisibility());

		// The buttons array is indexed by ordinal, so its order must follow
		// BookStateType.values().
		int[] buttons = {R.id.launchAutoplayButton, R.id.launchReadToMeButton, R.id.launchReadToMyselfButton};
		for (BookActivity.BookStateType mode : BookActivity.BookStateType.values()) {
			a.findViewById(buttons[mode.ordinal()]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(BOOK, started.getStringExtra("identifier"));
			// The mode travels as its ordinal under the book_type string key, and the default of
			// -1 makes a missing extra fail the check.
			assertEquals(mode.ordinal(), started.getIntExtra(a.getString(R.string.book_type), -1));
		}
		back.performClick();
		assertTrue(a.isFinishing());
	}
}
