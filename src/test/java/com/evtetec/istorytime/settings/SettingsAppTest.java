package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.activity.InfoActivity;
import com.evtetec.istorytime.database.Librarian;

/** Settings-area tests: the device was in use a moment ago, so no screen jumps to the launch video. */
public abstract class SettingsAppTest extends AppTest {

	@Before
	public void recentlyUsed() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("lastActivityPause", System.currentTimeMillis()).commit();
	}

	/** Opens the settings screen and gives its fragment. */
	static PreferenceFragment openSettings() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) info.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the row of the preference with this key, as the list does. */
	static Preference tap(PreferenceFragment settings, String key) {
		Preference pref = settings.findPreference(key);
		assertNotNull(key, pref);
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Puts a free book of the stand-in service on the shelf as the store does, and waits until it is installed. */
	static void getFreeBook(String id) throws Exception {
		server.StoryServer.start();
		storeLoaded();
		Librarian lib = Librarian.getLibrarian();
		lib.completeBookPurchase(lib.findStoreProduct(id));
		waitFor(() -> lib.findBookOnShelf(id).isInstalled());
	}

	/** The alert on screen now, or null. */
	static AlertDialog shownAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}
}
