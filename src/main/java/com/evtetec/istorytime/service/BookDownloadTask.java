/*
 * Runs one book download on its own thread. First it reports installed owned books the server
 * doesn't list and reconciles push-channel subscriptions. Then it resolves the product, fetching
 * it by identifier for shelf books, and downloads its files through BookFileManager. After that it
 * pre-renders page thumbnails, scales images to the screen and records the book with the
 * Librarian. Progress goes to BookDownloadManager's status map and to DOWNLOAD_PROGRESS_ACTION
 * broadcasts. The outcome goes out as DOWNLOAD_COMPLETE_ACTION with a success flag, and failures
 * are broadcast only when a shelf book is attached.
 */
package com.evtetec.istorytime.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.parse.PushService;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.PushNotifyActivity;
import com.evtetec.istorytime.api.AllProductsRequest;
import com.evtetec.istorytime.api.DownloadTrackerRequest;
import com.evtetec.istorytime.api.ParentProductsRequest;
import com.evtetec.istorytime.api.ProductRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.response.AllProductsResponse;
import com.evtetec.istorytime.api.response.ProductResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.book.data.BookDataManager;
import com.evtetec.istorytime.book.data.utils.PListParser;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;
import com.evtetec.istorytime.utils.Settings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BookDownloadTask extends Thread implements BookFileManager.DownloadProgressManager {

	public static final String DOWNLOAD_PROGRESS_ACTION = "com.evtetec.istorytime.downloadProgress";
	public static final String DOWNLOAD_COMPLETE_ACTION = "com.evtetec.istorytime.downloadComplete";

	private static final String TAG = "EvtetecDownloadTask";

	/**
	 * Null for store downloads until downloadProduct creates the shelf entry, and null for the
	 * manager's wake-up null book.
	 */
	ShelfBook book = null;

	/**
	 * setInstallProgress reads its id, so it must be set before any progress is reported;
	 * downloadProduct assigns it first.
	 */
	Product storeProduct = null;

	/**
	 * Chooses the preview or full URLs, plist file and channel naming.
	 */
	boolean isPreview = false;

	/**
	 * Last value passed to setInstallProgress; downloadProduct moves it from 0 up to 100.
	 */
	int currentProgress = 0;

	/**
	 * With both fields null, run performs only the two syncs.
	 */
	public BookDownloadTask() {
		book = null;
		storeProduct = null;
	}

	public BookDownloadTask(Product storeProduct, boolean isPreview) {
		super("Download from store-" + storeProduct.getId());
		this.storeProduct = storeProduct;
		this.isPreview = isPreview;
	}

	/**
	 * A null book still supplies the thread name and preview flag but leaves book null, so run
	 * skips the download.
	 */
	public BookDownloadTask(ShelfBook book) {
		super("Download from Shelf-" + book.getIdentifier());
		if (!book.isNullBook()) {
			this.book = book;
		}

		this.isPreview = book.isPreview();
	}

	@Override
	public void run() {

		// A failure in either sync skips the download and is reported as a download error.
		// Download failures are caught by the inner block and reported.
		try {
			syncDownloadsWithServer();

			syncPushSubscriptions();

			try {
				if (storeProduct != null || book != null) {
					if (storeProduct == null) {
						// A shelf book carries only an identifier, so its product record with the
						// URLs is fetched by a one-item ProductRequest.
						List<String> idList = new ArrayList<String>();
						idList.add(book.getIdentifier());
						ProductRequest bookRequest = new ProductRequest(
								Settings.get().getApplicationContext(), idList);

						// Any status other than 200 is reported as an unknown error. A 200 with no
						// products ends the task without a report.
						if (bookRequest.execute() == 200) {

							ProductResponse response = bookRequest
									.getResponse();

							if (response != null
									&& response.getProducts().size() > 0) {

								Product bookInfo = response.getProducts()
										.get(0);

								downloadProduct(bookInfo);
							}
						} else {
							reportError(R.string.download_unknown_error);
						}
					} else {
						downloadProduct(storeProduct);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "Download Exception: " + e.getClass().getName() + " "
						+ e.getMessage());
				reportError(R.string.download_unknown_error);
			}

		} catch (Exception e) {
			Log.v(TAG, "Error syncing with server: " + e.getClass().getName() + " " + e.getMessage());
			reportError(R.string.download_unknown_error);
		}
	}

	/**
	 * Each file call passes a fixed progress value (40, 60, 62, then 67 to 80 for thumbnails)
	 * together with this task as the progress sink.
	 */
	private void downloadProduct(Product bookInfo) throws Exception {
		storeProduct = bookInfo;

		Log.v(TAG, "Downloading " + bookInfo.getTitle());

		BookFileManager fileMgr = BookFileManager.getManager(bookInfo.getId());

		setInstallProgress(0);

		if (isPreview) {
			// A preview needs both the availability flag and the asset and plist URLs; the audio
			// URL is not checked.
			if (!bookInfo.isPreviewAvailable()) {
				reportError(R.string.download_no_preview_content);
				return;
			}

			if (bookInfo.getPreviewAssetUrl() == null
					|| bookInfo.getPreviewPlistUrl() == null) {
				reportError(R.string.download_no_preview_content);
				return;
			} else {
				fileMgr.downloadPreviewAssetsFile(bookInfo
						.getPreviewAssetUrl(), 40, this);
				fileMgr.downloadPreviewAudioFile(bookInfo.getPreviewAudioUrl(),
						60, this);
				fileMgr.downloadPreviewPlistFile(bookInfo.getPreviewPlistUrl(),
						62, this);
			}
		} else {
			if (bookInfo.getAssetUrl() == null
					|| bookInfo.getPlistUrl() == null) {
				reportError(R.string.download_no_content);
				return;
			} else {
				Log.v(TAG, "Downloading Book: " + bookInfo.getTitle());
				Log.v(TAG, "Downloading Assets: " + bookInfo.getAssetUrl());
				fileMgr.downloadAssetsFile(bookInfo.getAssetUrl(), 40, this);
				Log.v(TAG, "Downloading Assets: " + bookInfo.getAudioUrl());
				fileMgr.downloadAudioFile(bookInfo.getAudioUrl(), 60, this);
				Log.v(TAG, "Downloading Assets: " + bookInfo.getPlistUrl());
				fileMgr.downloadPlistFile(bookInfo.getPlistUrl(), 62, this);
			}
		}

		fileMgr.downloadThumbnailFile(bookInfo.getDetailThumbnailUrl(),
				"detail_thumbnail.png", 67, this);

		if (bookInfo.isFeatured()) {
			fileMgr.downloadThumbnailFile(bookInfo.getFeaturedThumbnailUrl(),
					"featured_thumbnail.png", 70, this);
		}

		fileMgr.downloadThumbnailFile(bookInfo.getLibraryThumbnailUrl(),
				"library_thumbnail.png", 75, this);
		fileMgr.downloadThumbnailFile(bookInfo.getStoreThumbnailUrl(),
				"store_thumbnail.png", 80, this);

		// A full copy supersedes the preview, so the preview files are deleted.
		if (!isPreview) {
			// Download complete so delete preview data
			fileMgr.deletePreviewBookFiles();
		}

		// For store downloads book is still null here, so this logs null.
		Log.v(TAG, "Book downloaded " + book);

		// Must follow the plist download, since it parses the plist file from disk.
		initializeAssets(bookInfo, fileMgr);

		// Store downloads add a new shelf entry. Shelf downloads update the stored copy found by
		// identifier, taking the version from the product's version string; parseInt throws on a
		// non-numeric one, which run reports as an error.
		if (book == null) {
			book = new ShelfBook(storeProduct, false);
			Librarian.getLibrarian().addNewBook(book);
		} else {
			ShelfBook book = Librarian.getLibrarian().findBookOnShelf(
					this.book.getIdentifier());
			book.setBookVersion(Integer.parseInt(bookInfo.getVersion()));
			book.setInstalled(true);
			book.setReadCount(0);
			Librarian.getLibrarian().updateBook(book);
		}

		// Set to 100 before the completion broadcast, so listeners see full progress first.
		setInstallProgress(100);

		Intent success = new Intent(DOWNLOAD_COMPLETE_ACTION);
		success.putExtra("identifier", this.book.getIdentifier());
		success.putExtra("success", true);
		Settings.get().getApplicationContext().sendBroadcast(success);

		// Removes the status entry so isProductDownloading turns false.
		BookDownloadManager.setProductDownloadComplete(this.book
				.getIdentifier());

		// Saves the resolution name in a preferences file named after the book, under the key
		// "<identifier>.downloadResolution".
		SharedPreferences prefs = Settings.get().getApplicationContext()
				.getSharedPreferences(this.book.getIdentifier(),
						Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(this.book.getIdentifier() + ".downloadResolution",
				UIUtils.getBestEvtetecResolution(Settings.get()
						.getApplicationContext()).name());
		edit.commit();
	}

	private void initializeAssets(Product prod, BookFileManager bookFileMgr)
			throws Exception {
		PListParser plistParser = new PListParser();

		Context ctx = Settings.get().getApplicationContext();

		Log.v(TAG,
				"Opening plist file: " + bookFileMgr.getBookPlistFile(isPreview));
		JSONObject plistObj;
		// try-with-resources closes the stream even when parsing throws.
		try (BufferedInputStream plistIn = new BufferedInputStream(
				new FileInputStream(bookFileMgr.getBookPlistFile(isPreview)))) {
			plistObj = plistParser.parsePlist(plistIn);
		}

		BookDataManager bookMgr = new BookDataManager(Settings.get()
				.getApplicationContext(), plistObj, bookFileMgr, isPreview);

		Point p = UIUtils.getBookScreenSize(ctx);

		EvtetecResolution downloadRes = UIUtils.getBestEvtetecResolution(Settings
				.get().getApplicationContext());

		// Swaps to landscape so x is the long side; 800x1280 becomes 1280x800.
		if (p.y > p.x) {
			int tmp = p.x;
			p.x = p.y;
			p.y = tmp;
		}

		// Example: a 1280x800 screen and a 1024x768 download resolution give scaleX 1.25 and
		// scaleY about 1.042.
		float scaleX = (float) p.x / downloadRes.getResolution().getWidth();
		float scaleY = (float) p.y / downloadRes.getResolution().getHeight();

		float density = ctx.getResources().getDisplayMetrics().density;
		// Thumbnail should be pre-calculated so that we have thumbnails ready
		// when the book is displayed.
		int viewHeight = (int) (p.y * 0.21875);
		// Example: p.y 800 gives viewHeight 175; with density 2, 175/278*372 + 10 + 40 = 284.17,
		// truncated to 284.
		int viewWidth = (int) (viewHeight / 278.0 * 372.0 + 5.0 * density
				+ 20.0F * density);

		// One call per page, from 0 to getPageCount()-1; return values are discarded.
		for (int i = 0; i < bookMgr.getPageCount(); i++) {
			bookMgr.getPageThumbnail(i, viewWidth, viewHeight, isPreview);
		}

		// Now scale the assets
		if (p.x != downloadRes.getResolution().getWidth()
				|| p.y != downloadRes.getResolution().getHeight()) {
			Log.v(TAG, "Starting scale operation; " + p.toString() + " ScaleX="
					+ scaleX + " ScaleY=" + scaleY + " DownloadRes="
					+ downloadRes.name());
			// Skipped when the landscape screen size equals the download resolution exactly.
			bookFileMgr.scaleAssetImages(isPreview, scaleX, scaleY, this);
		}

	}

	/**
	 * Runs only for a logged-in parent. Each installed owned shelf book whose identifier the
	 * server does not list gets a DownloadTrackerRequest. Example: installed A and B, server lists
	 * A, so only B is tracked. Tracking failures are only logged, but exceptions propagate to run
	 * and skip the download.
	 */
	private void syncDownloadsWithServer() throws Exception {
		Parent loggedIn = UserManager.getUserManager().getLoggedInParent();
		if (loggedIn != null) {
			ParentProductsRequest ownedProdRequest = new ParentProductsRequest(
					Settings.get().getApplicationContext(), loggedIn.getUuid());
			ownedProdRequest.execute();

			ProductResponse prodResp = ownedProdRequest
					.getResponse();

			List<ShelfBook> myBooks = Librarian.getLibrarian()
					.getOwnedBooksOnShelf();

			Set<ShelfBook> itemsToSync = new HashSet<ShelfBook>();

			for (ShelfBook book : myBooks) {
				if (book.isInstalled()) {
					itemsToSync.add(book);
				}
			}

			// Books the server already knows about need no tracking
			for (Product p : prodResp.getProducts()) {
				// Removing through the iterator avoids ConcurrentModificationException.
				for (Iterator<ShelfBook> it = itemsToSync.iterator(); it.hasNext();) {
					if (it.next().getIdentifier().equals(p.getId())) {
						it.remove();
					}
				}
			}

			for (ShelfBook syncBook : itemsToSync) {
				Log.v(TAG, "Tracking Download " + syncBook.getIdentifier());
				DownloadTrackerRequest downloadTracker = new DownloadTrackerRequest(
						Settings.get().getApplicationContext(), syncBook
								.getIdentifier(), loggedIn, syncBook
								.isFromSubscription());
				downloadTracker.execute();

				ServerResponse resp = downloadTracker.getResponse();

				if (!resp.isSuccess()) {
					Log.v(TAG, resp.getMessage());
				} else {
					Log.v(TAG, "Tracking Success!");
				}

			}
		}
	}

	/**
	 * Formats as "[ a, b ]"; an empty collection gives "[  ]".
	 */
	private String printStringList(Collection<String> channels) {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");

		boolean needsComma = false;
		for (String s : channels) {
			if (needsComma) {
				builder.append(", ");
			} else {
				needsComma = true;
			}
			builder.append(s);
		}
		builder.append(" ]");

		return builder.toString();
	}

	/**
	 * Reconciles push channels with the saved set "pushChannelSubscriptions". When notifications
	 * are disabled it unsubscribes every saved channel and saves an empty set. When they are
	 * enabled it subscribes to the channels of store products on the shelf not yet saved,
	 * prefixing preview books' channels with "Preview". It then drops Preview channels whose full
	 * counterpart is subscribed.
	 */
	public void syncPushSubscriptions() throws Exception {
		boolean subscribe = Settings.get().getPrefs()
				.getBoolean("pushNotificationsEnabled", false);

		Context c = Settings.get().getApplicationContext();

		Set<String> channels = Settings.get().getPrefsStringSet(
				"pushChannelSubscriptions", new HashSet<String>());
		if (!subscribe) {
			// Unsubscribe from everything
			Log.v(TAG, "Unsubscribing from " + channels.size() + " channels");
			for (String channel : channels) {
				PushService.unsubscribe(c, channel);
				Log.v(TAG, "Unsubscribing from push channel: " + channel);
			}

			// Clear channel list
			Settings.get().putPrefsStringSet("pushChannelSubscriptions",
					new HashSet<String>());
		} else {
			// Keyed by identifier for the per-product lookup below.
			Map<String, ShelfBook> shelfBooks = new HashMap<String, ShelfBook>();

			for (ShelfBook book : Librarian.getLibrarian().getAllBooksOnShelf()) {
				shelfBooks.put(book.getIdentifier(), book);
			}

			List<Product> storeProducts = Librarian.getLibrarian()
					.getBooksInStore();

			// Falls back to the server catalog when the Librarian has none. If that is also null,
			// nothing is subscribed and the saved set is not rewritten.
			if (storeProducts == null) {
				AllProductsRequest allProds = new AllProductsRequest(c, null);
				allProds.execute();

				AllProductsResponse allResponse = allProds
						.getResponse();
				storeProducts = allResponse != null ? allResponse.getProducts() : null;
			}

			Log.v(TAG, "ALREADY SUBSCRIBED CHANNELS: "
					+ printStringList(channels));

			Set<String> desiredChannels = new HashSet<String>();
			if (storeProducts != null) {
				for (Product p : storeProducts) {
					ShelfBook book = Librarian.getLibrarian().findBookOnShelf(
							p.getId());

					book = shelfBooks.get(p.getId());

					if (book != null) {

						List<String> prodChannels = p.getChannels();
						Log.v(TAG, "ADDING CHANNELS FOR "
								+ book.getIdentifier()
								+ (book.isPreview() ? " (Preview) " : " ")
								+ (prodChannels != null ? printStringList(prodChannels) : "none"));

						if (prodChannels != null) {
							if (book.isPreview()) {
								for (String channel : p.getChannels()) {
									desiredChannels.add("Preview" + channel);
								}
							} else {
								desiredChannels.addAll(p.getChannels());
							}
						}
					}
				}

				// Example: a saved "Foo" removes both "Foo" and "PreviewFoo", while a saved
				// "PreviewFoo" leaves a desired "Foo". This lets a book bought after its preview
				// still be subscribed.
				for (String channel : channels) {
					desiredChannels.remove(channel);
					desiredChannels.remove("Preview" + channel);
				}

				Log.v(TAG, "DESIRED: " + printStringList(desiredChannels));

				Log.v(TAG, "Found " + channels.size() + " channels to add");
				for (String channel : desiredChannels) {
					Log.v(TAG, "Subscribing to push channel: " + channel);
					// Each channel has its own try, so one failed subscribe skips only that
					// channel and leaves it out of the saved set.
					try {
						// The underscored name is what gets subscribed and saved.
						String channelStr = channel.replaceAll(" ", "_");
						PushService.subscribe(c, channelStr,
								PushNotifyActivity.class);
						channels.add(channelStr);
					} catch (Exception e) {
						Log.v(TAG, "Error adding channel: " + channel);
					}
				}

				// Example: channels {Foo, PreviewFoo, PreviewBar} give previewsSubscribed {Foo,
				// Bar} and previewsToRemove {PreviewFoo}.
				Set<String> previewsSubscribed = new HashSet<String>();
				for (String previewChannel : channels) {
					if (previewChannel.startsWith("Preview")) {
						previewsSubscribed.add(previewChannel
								.substring("Preview".length()));
					}
				}

				Set<String> previewsToRemove = new HashSet<String>();
				for (String preview : previewsSubscribed) {
					if (channels.contains(preview)) {
						previewsToRemove.add("Preview" + preview);
					}
				}

				Log.v(TAG, "PREVIEWS SUBSCRIBED: "
						+ printStringList(previewsSubscribed));
				Log.v(TAG, "PREVIEWS TO REMOVE: "
						+ printStringList(previewsToRemove));

				for (String previewChannel : previewsToRemove) {
					try {
						String channelStr = previewChannel.replaceAll(" ", "_");
						PushService.unsubscribe(c, channelStr);
						channels.remove(channelStr);
					} catch (Exception e) {
						Log.v(TAG, "Error removing channel: " + previewChannel);
					}
				}

				Log.v(TAG, "FINAL CHANNELS: " + printStringList(channels));
				// Persists the final set so the next sync starts from it.
				Settings.get().putPrefsStringSet("pushChannelSubscriptions",
						channels);
			}
		}
	}

	/**
	 * Returns the last value set, 0 before any progress is reported.
	 */
	@Override
	public int getInstallProgress() {
		return currentProgress;
	}

	/**
	 * Progress sink handed to BookFileManager. Each value is stored under the product id and
	 * broadcast, and storeProduct must already be non-null.
	 */
	@Override
	public void setInstallProgress(int progress) {

		currentProgress = progress;

		BookDownloadManager.setProductDownloadStatus(storeProduct.getId(),
				progress);

		Intent progressIntent = new Intent(DOWNLOAD_PROGRESS_ACTION);
		// book is still null while a store product is being downloaded
		progressIntent.putExtra("identifier", book != null ? book.getIdentifier() : storeProduct.getId());

		progressIntent.putExtra("progress", progress);

		Settings.get().getApplicationContext().sendBroadcast(progressIntent);
	}

	/**
	 * Sends nothing unless a shelf book is attached, so store downloads that fail before book is
	 * assigned report no failure.
	 */
	private void reportError(int message) {

		if (book != null && !book.isNullBook()) {
			Intent failure = new Intent(DOWNLOAD_COMPLETE_ACTION);
			failure.putExtra("identifier", book.getIdentifier());
			failure.putExtra("errorMsg", message);
			failure.putExtra("success", false);
			Settings.get().getApplicationContext().sendBroadcast(failure);

			BookDownloadManager.setProductDownloadComplete(book.getIdentifier());
		}
	}
}
