/*
 * Settings is a process-wide singleton: init stores it and get returns it, or null before the
 * first init. It wraps the default shared preferences, whose writes here all use commit and so
 * finish before the method returns. recordBookRead adds each read to a JSON cache kept in
 * preferences and sends the whole cache; when the web service answers, dropSentReads removes the
 * reads it confirmed. Both methods are synchronized on the instance, so they never edit the cache
 * at the same time.
 */
package com.evtetec.istorytime.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.RecordBookReadRequest;
import com.evtetec.istorytime.api.RecordRevShareRequest;
import com.evtetec.istorytime.api.model.PurchaseMethod;
import com.evtetec.istorytime.api.response.BookReadResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.UserManager;

/**
 * The application context and its default shared preferences, and the records that the app
 * sends to the web service in the background.
 */
public class Settings {
	private static final String TAG = "EvtetecSettings";
	private static final String BOOK_READ_CACHE = "bookReadCache";

	private static Settings _settings;

	private final Context ctx;

	private Settings(Context ctx) {
		// Only the application context is kept, so the singleton holds no activity after that
		// activity ends.
		this.ctx = ctx.getApplicationContext();
	}

	public static synchronized void init(Context ctx) {
		// Each call replaces the instance that get returns.
		_settings = new Settings(ctx);
	}

	public static synchronized Settings get() {
		return _settings;
	}

	public Context getApplicationContext() {
		return ctx;
	}

	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void putPrefsBoolean(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns a copy that the caller may change and store again.
	 */
	public Set<String> getPrefsStringSet(String key, Set<String> defValue) {
		Set<String> value = getPrefs().getStringSet(key, null);
		// A missing key gives defValue itself, not a copy.
		return value == null ? defValue : new HashSet<String>(value);
	}

	public void putPrefsStringSet(String key, Set<String> value) {
		// Copying means later changes to the caller's set do not change what is stored.
		getPrefs().edit().putStringSet(key, new HashSet<String>(value)).commit();
	}

	/**
	 * Sends a completed purchase to the web service for the revenue share.
	 */
	public void recordPurchase(String sku, String receipt, PurchaseMethod method) {
		// Gives the local date and 24-hour time. Locale.US keeps the digits ASCII.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// A null receipt is sent as an empty string. A failure is only logged and is not retried.
		new RecordRevShareRequest(ctx, sku, receipt == null ? "" : receipt, date, method).executeAsync(new ApiListener() {
			@Override
			public void onSuccess(ServerResponse response) {
				Log.v(TAG, "purchase recorded");
			}

			@Override
			public void onFailure(ServerResponse failure) {
				Log.v(TAG, "purchase not recorded: " + failure.getMessage());
			}
		});
	}

	/**
	 * Adds the read to the cache of reads and sends the whole cache; the reads that the web
	 * service confirms leave the cache, the others are sent again with the next read.
	 */
	public synchronized void recordBookRead(ShelfBook book) {
		JSONObject cache;
		try {
			// A missing cache starts with an empty "reads" array. If the stored text cannot be
			// parsed, the method logs the error and returns without sending.
			cache = new JSONObject(getPrefs().getString(BOOK_READ_CACHE, "{\"reads\":[]}"));
			JSONObject read = new JSONObject();
			// Each read gets its own random uuid, so the response can confirm reads one at a time.
			read.put("uuid", UUID.randomUUID().toString());
			read.put("identifier", book.getIdentifier());
			Parent parent = UserManager.getUserManager().getLoggedInParent();
			if (parent != null) {
				read.put("parent_uuid", parent.getUuid());
			}
			read.put("read_date", System.currentTimeMillis() / 1000);
			cache.getJSONArray("reads").put(read);
		} catch (JSONException e) {
			Log.e(TAG, "book read cache", e);
			return;
		}
		// The cache is stored before sending, so the read is kept if the request fails.
		getPrefs().edit().putString(BOOK_READ_CACHE, cache.toString()).commit();
		new RecordBookReadRequest(ctx, cache).executeAsync(new ApiListener() {
			@Override
			public void onSuccess(ServerResponse response) {
				dropSentReads((BookReadResponse) response);
			}

			@Override
			public void onFailure(ServerResponse failure) {
				Log.v(TAG, "book read not recorded: " + failure.getMessage());
			}
		});
	}

	private synchronized void dropSentReads(BookReadResponse response) {
		try {
			// The stored cache is read again, so a read added while the request ran stays in the
			// cache unless the response confirmed it.
			JSONArray reads = new JSONObject(getPrefs().getString(BOOK_READ_CACHE, "{\"reads\":[]}")).getJSONArray("reads");
			JSONArray left = new JSONArray();
			for (int i = 0; i < reads.length(); i++) {
				if (!response.isUuidSuccessful(reads.getJSONObject(i).optString("uuid"))) {
					left.put(reads.getJSONObject(i));
				}
			}
			// If every read was confirmed, the cache becomes an empty "reads" array.
			getPrefs().edit().putString(BOOK_READ_CACHE, new JSONObject().put("reads", left).toString()).commit();
		} catch (JSONException e) {
			Log.e(TAG, "book read cache", e);
		}
	}
}
