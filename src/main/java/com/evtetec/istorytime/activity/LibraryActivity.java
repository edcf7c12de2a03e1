package com.evtetec.istorytime.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.landarix.nabi.NabiException;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.service.BookDownloadTask;
import com.evtetec.istorytime.service.NabiAccountManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.LibraryShelfAdapter;
import com.evtetec.istorytime.ui.LibraryShelfView;
import com.evtetec.istorytime.utils.Settings;

/**
 * The home screen: the shelf of the books on this device, and the tab bar that it shares with the
 * store.
 */
public class LibraryActivity extends EvtetecActivity {

	LibraryShelfView grid;
	LibraryShelfAdapter adapter;
	/** True until the first resume when the launch screen, which just showed, opened the library. */
	boolean fromLaunchScreen;

	/** A finished download changes its book's cell, which only a reload shows. */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.reloadBooks();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		fromLaunchScreen = getIntent().getBooleanExtra("fadeIn", false);
		if (fromLaunchScreen) {
			overridePendingTransition(android.R.anim.fade_in, 0);
			// A start before any parent has signed in opens with the welcome.
			if (Settings.get().getPrefs().getBoolean("neverLoggedIn", true)) {
				startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
			}
		}

		// One grid row for each shelf of the tiled background.
		grid = (LibraryShelfView) findViewById(R.id.libraryGridView);
		adapter = new LibraryShelfAdapter(this, grid, getResources().getDrawable(R.drawable.wallpaper_vertical).getIntrinsicHeight());
		grid.setAdapter(adapter);

		// The launch screen, the push channels and the shelf read the store's catalogue: it is
		// loaded as the store loads it, from the saved copy or the service.
		Librarian.getLibrarian().checkStoreLoaded(LibraryActivity.class.getName(), new ApiListener() {
			@Override
			public void onSuccess(ServerResponse success) {
			}

			@Override
			public void onFailure(ServerResponse failure) {
			}
		});

		View storeButton = findViewById(R.id.storeButton);
		if (ZKApplication.isFuhuBranded()) {
			findViewById(R.id.evtetec_tab_buttons).setVisibility(View.GONE);
			findViewById(R.id.fuhu_tab_buttons).setVisibility(View.VISIBLE);
			storeButton = findViewById(R.id.parentsStoreButton);
		}
		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ZKApplication.isFuhuBranded()) {
					// The tablet asks a parent (Ask Mom) before the parents' store opens.
					NabiAccountManager.getManager().showSignUp(LibraryActivity.this, null);
				} else {
					startActivity(new Intent(getApplicationContext(), StoreActivity.class));
				}
			}
		});
	}

	/**
	 * The tablet's Ask Mom answer: a parent's yes unlocks the store and opens the parents' store,
	 * signing the parent in with the tablet's parent account first when there is one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NabiAccountManager.getManager().onActivityResult(this, requestCode, resultCode, data);
		if (requestCode == NabiAccountManager.ASK_MOM_CODE && resultCode == RESULT_OK) {
			Settings.get().putPrefsBoolean("NabiParentsStoreActive", true);
			boolean registering = false;
			try {
				registering = UserManager.getUserManager().getLoggedInParent() == null && NabiAccountManager.getManager().hasNabiAccount()
						&& NabiAccountManager.getManager().autoRegister(this, StoreActivity.class);
			} catch (NabiException e) {
				Log.v("EvtetecLibraryActivity", "No tablet account: " + e.getMessage());
			}
			if (!registering) {
				startActivity(new Intent(getApplicationContext(), StoreActivity.class));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		fromLaunchScreen = false;
		registerReceiver(downloadReceiver, new IntentFilter(BookDownloadTask.DOWNLOAD_COMPLETE_ACTION));
		adapter.reloadBooks();
	}

	/** The launch screen that opened the library has just shown: a first start is no return after hours. */
	@Override
	protected boolean activityBypassesLaunchScreen() {
		return fromLaunchScreen;
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(downloadReceiver);
		grid.deregisterProgressReceivers();
	}
}
