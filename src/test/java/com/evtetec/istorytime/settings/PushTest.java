/*
 * Exercises push notifications end to end. Toggling the pushNotificationsEnabled setting
 * subscribes the shelf book's channel in PushService. A payload delivered to that channel starts
 * PushNotifyActivity, which loads the notification whose id the payload names and offers buttons
 * to the library, the book info screen or a browser. The push helper builds the recorded intent
 * into a live activity. Screen contents are polled with waitFor, since the header, message and
 * image fill in later.
 */
package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.parse.PushService;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.PushNotifyActivity;
import com.evtetec.istorytime.activity.StoreActivity;

public class PushTest extends SettingsAppTest {
	/**
	 * The channel is named by the book id: the toggle is checked by looking for this id among the
	 * subscriptions.
	 */
	private static final String BOOK = "MadOne";

	/** Delivers a push to the channel and opens the screen it starts. */
	private PushNotifyActivity push(String channel, String data) {
		// Asserting the delivery stops the test here, not later at a missing started intent.
		assertTrue(PushService.deliver(app, channel, data));
		Intent opened = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(PushNotifyActivity.class, opened).setup().get();
	}

	private static String text(PushNotifyActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theToggleSubscribesShelfBooksAndAPushShowsItsNotification() throws Exception {
		getFreeBook(BOOK);
		PreferenceFragment settings = openSettings();
		tap(settings, "pushNotificationsEnabled");
		waitFor(() -> PushService.getSubscriptions(app).contains(BOOK));

		// Payload id 1 gives a new-book notification. Its header, message and image are checked,
		// then not now leads to LibraryActivity and learn more asks for book info on another book.
		PushNotifyActivity screen = push(BOOK, "{\"evtetec\":{\"id\":1}}");
		waitFor(() -> text(screen, R.id.headerText).equals("A new book!"));
		assertEquals("The Moon Picnic is in the store now.", text(screen, R.id.push_message));
		waitFor(() -> screen.findViewById(R.id.infoDetailImage).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.button_not_now).performClick();
		assertEquals(LibraryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.button_learn_more).performClick();
		assertEquals("com.evtetec.moonpicnic", shadowOf(screen).getNextStartedActivity().getStringExtra("bookInfoRequest"));

		// Payload id 2 points outside the store, so learn more starts a VIEW intent on a file
		// address instead of book info.
		PushNotifyActivity external = push(BOOK, "{\"evtetec\":{\"id\":2}}");
		waitFor(() -> text(external, R.id.headerText).equals("Reading tip"));
		external.findViewById(R.id.button_learn_more).performClick();
		Intent browser = shadowOf(external).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/files/com.evtetec.littleboat/detail_thumbnail.png"));

		// Tapping the toggle again removes every subscription.
		tap(settings, "pushNotificationsEnabled");
		waitFor(() -> PushService.getSubscriptions(app).isEmpty());
	}

	@Test
	public void aPushWithoutAKnownNotificationOffersTheStore() throws Exception {
		// No book is put on the shelf here, so the server is started directly and the channel
		// subscribed by hand.
		server.StoryServer.start();
		PushService.subscribe(app, "news", PushNotifyActivity.class);
		// Id 99 names no known notification; the screen shows push_error_message, and its positive
		// button leads to StoreActivity.
		PushNotifyActivity screen = push("news", "{\"evtetec\":{\"id\":99}}");
		waitFor(() -> shownAlert() != null);
		assertEquals(app.getString(R.string.push_error_message), shadowOf(shownAlert()).getMessage());
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect runs on the main looper, so it is idled before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StoreActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
