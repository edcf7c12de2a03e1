package com.evtetec.istorytime.store;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.api.ParentProductsRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;

/**
 * Store tests: the stand-in web service runs, the billing stand-in answers unpaid, and the user
 * has just come from another screen with the parental gate passed.
 */
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public abstract class StoreTest extends AppTest {

	@Before
	public void startStore() throws Exception {
		server.StoryServer.start();
		prefs().edit().putLong("lastActivityPause", System.currentTimeMillis()).putBoolean("storeUnlocked", true).commit();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Opens the store with these extras and waits until its list shows the catalogue. */
	protected StoreActivity openStore(Intent intent) throws InterruptedException {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent.setClass(app, StoreActivity.class)).setup().get();
		final ListView list = (ListView) store.findViewById(R.id.storeListView);
		waitFor(() -> list.getAdapter() != null);
		return store;
	}

	/** The info screen of a store book (the store must be loaded). */
	protected BookInfoActivity info(String identifier) {
		return Robolectric.buildActivity(BookInfoActivity.class, new Intent(app, BookInfoActivity.class).putExtra("identifier", identifier)).setup().get();
	}

	/** Waits until these books are on the shelf and installed. */
	protected static void waitForInstalled(final String... ids) throws InterruptedException {
		waitFor(() -> {
			for (String id : ids) {
				ShelfBook book = Librarian.getLibrarian().findBookOnShelf(id);
				if (book == null || !book.isInstalled()) {
					return false;
				}
			}
			return true;
		});
	}

	/** The ids of the account's books on the service. */
	protected List<String> ownedOnService(Parent parent) throws Exception {
		ParentProductsRequest request = new ParentProductsRequest(app, parent.getUuid());
		request.execute();
		List<String> ids = new ArrayList<String>();
		for (Product p : request.getResponse().getProducts()) {
			ids.add(p.getId());
		}
		return ids;
	}
}
