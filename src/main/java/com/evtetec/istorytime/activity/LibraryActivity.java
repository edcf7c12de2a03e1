package com.evtetec.istorytime.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.service.BookDownloadTask;
import com.evtetec.istorytime.ui.LibraryShelfAdapter;
import com.evtetec.istorytime.ui.LibraryShelfView;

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
		}

		// One grid row for each shelf of the tiled background.
		grid = (LibraryShelfView) findViewById(R.id.libraryGridView);
		adapter = new LibraryShelfAdapter(this, grid, getResources().getDrawable(R.drawable.wallpaper_vertical).getIntrinsicHeight());
		grid.setAdapter(adapter);

		View storeButton = findViewById(R.id.storeButton);
		if (ZKApplication.isFuhuBranded()) {
			findViewById(R.id.evtetec_tab_buttons).setVisibility(View.GONE);
			findViewById(R.id.fuhu_tab_buttons).setVisibility(View.VISIBLE);
			storeButton = findViewById(R.id.parentsStoreButton);
		}
		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), StoreActivity.class));
			}
		});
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
