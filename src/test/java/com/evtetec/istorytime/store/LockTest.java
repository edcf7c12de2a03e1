/*
 * Walks through the parental gate. A store started while locked sends the user to
 * StoreLockActivity, where the typed digits form a birth year. Only the adult year sets
 * storeUnlocked and closes the lock. The child's year leaves the lock open, and its entry is
 * cleared once the main looper idles. Backdating lastActivityPause by more than a minute and then
 * starting another store screen must bring the lock back.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.SignUpActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.StoreLockActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;

public class LockTest extends StoreTest {

	/**
	 * Taps one keypad button per digit, finding each by the resource name lock_button plus that
	 * digit; the year 2014 taps lock_button2, lock_button0, lock_button1 and lock_button4 in that
	 * order.
	 */
	private void type(StoreLockActivity lock, int year) {
		for (char digit : String.valueOf(year).toCharArray()) {
			lock.findViewById(app.getResources().getIdentifier("lock_button" + digit, "id", app.getPackageName())).performClick();
		}
	}

	@Test
	public void storeScreensStayLockedUntilAGrownUpsBirthYearAndRelockAfterAMinuteAway() throws Exception {
		prefs().edit().putBoolean("storeUnlocked", false).commit();
		ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class).setup();
		assertEquals(StoreLockActivity.class.getName(), next().getComponent().getClassName());

		StoreLockActivity lock = Robolectric.setupActivity(StoreLockActivity.class);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// A birth year ten years back must not unlock the store, and the lock screen stays open.
		type(lock, thisYear - 10);
		assertFalse(prefs().getBoolean("storeUnlocked", false));
		assertFalse(lock.isFinishing());
		// Idling the main looper for 600 ms lets delayed work posted by the lock run, after which
		// the entry field must be empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("", ((EditText) lock.findViewById(R.id.edit_text)).getText().toString());

		type(lock, thisYear - 35);
		assertTrue(prefs().getBoolean("storeUnlocked", false));
		assertTrue(lock.isFinishing());
		// the store goes on with its own work: with no parent signed in, it offers sign-up
		store.pause().resume();
		assertEquals(SignUpActivity.class.getName(), next().getComponent().getClassName());

		// back after more than a minute on another screen: locked again
		store.pause();
		// 61000 ms puts the last pause just over one minute before now.
		prefs().edit().putLong("lastActivityPause", System.currentTimeMillis() - 61000).commit();
		Robolectric.buildActivity(ThankYouPurchaseActivity.class).setup();
		assertEquals(StoreLockActivity.class.getName(), next().getComponent().getClassName());
	}
}
