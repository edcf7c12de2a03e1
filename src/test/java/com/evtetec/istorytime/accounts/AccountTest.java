package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.AppTest;

/** Account tests: the stand-in web service runs, and its answers arrive on the main looper. */
public abstract class AccountTest extends AppTest {

	@Before
	public void startServer() throws Exception {
		server.StoryServer.start();
		// The user comes from another screen of the app just now, not after a long absence.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastActivityPause", System.currentTimeMillis()).commit();
	}

	/** Runs the main looper until the condition holds (the service answers on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for an alert to show, closes it and gives its message. */
	protected static String alertMessage() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(d).getMessage().toString();
	}

	/** The activity that the app started last (after the queued work ran). */
	protected static Intent next(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}
}
