/*
 * Follows the education corner from a book's launch screen. Once the book is on the shelf, the
 * launch screen's button starts EducationCornerActivity, and that activity's web view loads the
 * book's education page. Its parents' and teachers' guide buttons each start a screen carrying a
 * url extra. Robolectric only records started intents, so the recorded one is built into a new
 * activity by hand.
 */
package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.activity.EducationCornerActivity;

public class EducationCornerTest extends SettingsAppTest {

	@Test
	public void theLaunchScreenOpensTheBooksEducationPageAndItsGuides() throws Exception {
		getFreeBook("MadOne");
		BookLaunchActivity launch = Robolectric.buildActivity(BookLaunchActivity.class,
				new Intent(app, BookLaunchActivity.class).putExtra("identifier", "MadOne")).setup().get();
		View button = launch.findViewById(R.id.education_corner_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The click only records an intent; the next statement turns it into a running activity.
		button.performClick();

		EducationCornerActivity corner = Robolectric.buildActivity(EducationCornerActivity.class,
				shadowOf(launch).getNextStartedActivity()).setup().get();
		assertEquals("https://www.storybooks.example/education/madagascar",
				shadowOf((WebView) corner.findViewById(R.id.education_web_view)).getLastLoadedUrl());

		corner.findViewById(R.id.parents_guide).performClick();
		String guide = shadowOf(corner).getNextStartedActivity().getStringExtra("url");
		// The guide link embeds the PDF address as a query parameter of a document-viewer prefix,
		// so only the prefix and the file name are checked.
		assertTrue(guide.startsWith("http://docs.google.com/gview?embedded=true&url=") && guide.endsWith("Parents-Corner_June2013pdf.pdf"));
		corner.findViewById(R.id.teachers_guide).performClick();
		assertTrue(shadowOf(corner).getNextStartedActivity().getStringExtra("url").endsWith("Teachers%E2%80%99-Guide.pdf"));

		// The back button finishes the corner activity instead of starting another screen.
		corner.findViewById(R.id.back_button).performClick();
		assertTrue(corner.isFinishing());
	}
}
