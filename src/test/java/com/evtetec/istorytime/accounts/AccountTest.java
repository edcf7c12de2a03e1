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

	/** The activity that the app started last (after the queued work ran). */
	protected static Intent next(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}
}
