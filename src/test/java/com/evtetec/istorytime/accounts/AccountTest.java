package com.evtetec.istorytime.accounts;

import android.preference.PreferenceManager;

import org.junit.Before;

import com.evtetec.istorytime.AppTest;

/** Account tests: the stand-in web service runs, and its answers arrive on the main looper. */
public abstract class AccountTest extends AppTest {

	@Before
	public void startServer() throws Exception {
		server.StoryServer.start();
		// The user comes from another screen of the app just now, not after a long absence.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastActivityPause", System.currentTimeMillis()).commit();
	}
}
