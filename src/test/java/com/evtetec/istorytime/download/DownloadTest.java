/*
 * Downloads books with a parent set and the web service running, on a 1024x768 landscape screen
 * with native graphics. A tap on a shelf cell's download button starts the download. The tests
 * then follow the progress broadcasts, the files that BookFileManager reports and the cell's views
 * until the shelf shows the book ready. Other tests cover a missing cover fetched from its
 * thumbnail URL, a product the service does not hold, and a download that must still end when a
 * store entry has no channels and the service cannot be reached. product builds shelf entries, and
 * cell finds their views.
 */
package com.evtetec.istorytime.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookLaunchActivity;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.BookDownloadTask;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.service.UserManager;

/**
 * The qualifiers give a 1024x768 dp landscape mdpi screen; NATIVE graphics mode makes Robolectric
 * use real bitmap handling.
 */
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends AppTest {

	@Before
	public void signedIn() throws Exception {
		// The parent is set directly on UserManager with a generated uuid, not signed in through
		// the service.
		server.StoryServer.start();
		Parent parent = new Parent();
		parent.setEmail("downloads@example.com");
		parent.generateUuid();
		UserManager.getUserManager().setLoggedInParent(parent);
	}

	@Test
	public void aBookDownloadedFromTheShelfIsReadyToRead() throws Exception {
		final String id = "com.evtetec.robinhood2";
		final List<Integer> progress = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts for this book are recorded; a broadcast without a progress extra
				// records -1.
				if (id.equals(intent.getStringExtra("identifier"))) {
					progress.add(intent.getIntExtra("progress", -1));
				}
			}
		}, new IntentFilter(BookDownloadTask.DOWNLOAD_PROGRESS_ACTION));
		Activity library = library();
		View cell = cell(library, id);
		cell.findViewById(R.id.downloadButton).performClick();

		// the shelf shows the book ready once the download's last broadcast has come
		waitFor(() -> Librarian.getLibrarian().findBookOnShelf(id).isInstalled() && progress.contains(100)
				&& cell(library, id).findViewById(R.id.bookImageGlass).getVisibility() == View.INVISIBLE);
		// Progress must not drop from one broadcast to the next; the whole list is the failure
		// message.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
		}
		// Apart from ordering, each of these three values must itself be broadcast, not merely
		// passed over.
		assertTrue(progress.toString(), progress.contains(40) && progress.contains(62) && progress.contains(80));
		BookFileManager files = BookFileManager.getManager(id);
		// Checks the assets, then an audio folder beside the book's plist, then the store
		// thumbnail one folder above it.
		assertTrue(files.hasCompleteAssets(false));
		assertTrue(new File(files.getBookPlistFile(false).getParentFile(), "audio").list().length > 0);
		assertTrue(new File(files.getBookPlistFile(false).getParentFile().getParentFile(), "store_thumbnail.png").isFile());
		// Once installed, the cell hides its download button.
		assertEquals(View.GONE, cell(library, id).findViewById(R.id.downloadButton).getVisibility());

		// ended and started again from the launcher, the book opens its launch screen
		startApp();
		// After a fresh start the book is still shelved as installed; tapping its cover starts the
		// launch screen, which is built from that intent so that its setup runs.
		Activity again = library();
		cell(again, id).findViewById(R.id.bookImage).performClick();
		Robolectric.buildActivity(BookLaunchActivity.class, shadowOf(again).getNextStartedActivity()).setup();
	}

	@Test
	public void aMissingCoverIsFetchedFromItsThumbnailAndKept() throws Exception {
		// The book is shelved uninstalled with no cover file, so the library has to fetch
		// library_thumbnail_url and keep it under books/<id>/ in the files directory.
		Librarian.getLibrarian().addNewBook(new ShelfBook(product("com.evtetec.littleboat"), false));
		final Activity library = library();
		final File kept = new File(app.getFilesDir(), "books/com.evtetec.littleboat/library_thumbnail.png");
		// The test waits for both the kept file and a drawable on the cell's cover.
		waitFor(() -> kept.isFile() && ((ImageView) cell(library, "com.evtetec.littleboat").findViewById(R.id.bookImage)).getDrawable() != null);
	}

	@Test
	public void aBookThatTheServiceDoesNotHoldIsNotInstalled() throws Exception {
		// The service holds no book with this id.
		final String id = "com.evtetec.notinstore";
		Librarian.getLibrarian().addNewBook(new ShelfBook(product(id), false));
		Activity library = library();
		cell(library, id).findViewById(R.id.downloadButton).performClick();
		// Nothing signals the end of a failed download, so the test idles the main looper 20 times
		// with 100 ms sleeps, about two seconds, before checking.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertFalse(Librarian.getLibrarian().findBookOnShelf(id).isInstalled());
		assertFalse(BookFileManager.getManager(id).hasCompleteAssets(false));
	}

	@Test
	public void withPushesOnAShelfDownloadEndsThoughAStoreEntryHasNoChannelsOrTheServiceIsDown() throws Exception {
		// Push notifications are switched on for both downloads below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pushNotificationsEnabled", true).commit();
		Librarian lib = Librarian.getLibrarian();
		// a store entry without a title has no channel list
		Product bare = new Product(new JSONObject().put("id", "MadOne"));
		// The bare product is the only store book; completing its purchase must end with it
		// installed on the shelf.
		lib.setBooksInStore(new ArrayList<>(Arrays.asList(bare)), new ArrayList<Product>(), true);
		lib.completeBookPurchase(bare);
		waitFor(() -> lib.findBookOnShelf("MadOne").isInstalled());

		// with no store list at hand, the sync asks the service for one
		lib.setBooksInStore(null, null, true);
		final String id = "com.evtetec.littleboat";
		lib.addNewBook(new ShelfBook(product(id), false));
		// The socket is closed in the finally block and the server started again, so the tests
		// that follow find the service up.
		ServerSocket port = serviceDown();
		try {
			BookDownloadManager.requestDownload(lib.findBookOnShelf(id));
			// Only the end of the download is awaited; whether the book installed is not checked.
			waitFor(() -> !BookDownloadManager.isProductDownloading(id));
		} finally {
			port.close();
			server.StoryServer.start();
		}
	}

	/** A product as the service describes it; one it does not hold gets the same fields. */
	private static Product product(String id) throws Exception {
		// The thumbnail URL points at the local service on port 8089, under files/<id>/.
		return new Product(new JSONObject().put("id", id).put("title", "Little Boat").put("free", 1).put("version", "1")
				.put("library_thumbnail_url", "http://127.0.0.1:8089/files/" + id + "/library_thumbnail.png"));
	}

	/** The shelf cell of the book, found by the position tag that the adapter puts on its cover. */
	private static View cell(Activity library, String id) {
		// The cover's tag is a position in getOwnedBooksOnShelf, so the id is read from the book
		// at that index; tags that are not Integers are skipped.
		List<ShelfBook> books = Librarian.getLibrarian().getOwnedBooksOnShelf();
		for (View cell : cells(library)) {
			Object tag = cell.findViewById(R.id.bookImage).getTag();
			if (tag instanceof Integer && id.equals(books.get((Integer) tag).getIdentifier())) {
				return cell;
			}
		}
		// A missing cell fails the test as an AssertionError that names the id.
		throw new AssertionError("no cell for " + id);
	}
}
