package com.evtetec.istorytime.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.host.RealViewAnimator;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.PageReader;
import com.evtetec.istorytime.book.ReaderState;
import com.evtetec.istorytime.book.ReaderState.ReaderStates;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.BookFileManager;

/**
 * Reader tests: a book of the stand-in service is downloaded and installed by the app, then read on
 * a 1024x768 screen. Every sound lasts two seconds (the host gives the media players their details).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = RealViewAnimator.class)
public abstract class ReaderTest extends AppTest {
	static final String BOOK = "com.evtetec.robinhood2";
	static final String PAID = "com.evtetec.moonpicnic";

	@Before
	public void startServer() throws Exception {
		server.StoryServer.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastActivityPause", System.currentTimeMillis()).commit();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Downloads the book (or its preview) through the app's download manager and waits until it is installed. */
	void install(String id, boolean preview) throws Exception {
		storeLoaded();
		Librarian lib = Librarian.getLibrarian();
		lib.addNewBook(new ShelfBook(lib.findStoreProduct(id), preview));
		BookDownloadManager.requestDownload(lib.findBookOnShelf(id));
		waitFor(() -> lib.findBookOnShelf(id).isInstalled());
	}

	/** Installs the book with a part of its file rewritten, and opens it on the page. */
	BookActivity openEdited(String from, String to, BookActivity.BookStateType mode, int page) throws Exception {
		install(BOOK, false);
		File f = BookFileManager.getManager(BOOK).getBookPlistFile(false);
		String s = Files.readString(f.toPath());
		assertTrue(from, s.contains(from));
		Files.writeString(f.toPath(), s.replace(from, to));
		return open(bookIntent(BOOK, mode).putExtra(BOOK + BookActivity.EXTRA_LAST_PAGE, page)).get();
	}

	Intent bookIntent(String id, BookActivity.BookStateType mode) {
		return new Intent(app, BookActivity.class).putExtra("identifier", id).putExtra(app.getString(R.string.book_type), mode.ordinal());
	}

	/** Opens the reader; it starts reading once its window has the focus. */
	ActivityController<BookActivity> open(Intent intent) {
		ActivityController<BookActivity> c = Robolectric.buildActivity(BookActivity.class, intent).setup();
		c.windowFocusChanged(true);
		return c;
	}

	static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the app's clock until the condition holds, at most ms. */
	static void runUntil(BooleanSupplier condition, long ms) {
		for (long t = 0; !condition.getAsBoolean(); t += 50) {
			assertTrue("not within " + ms + " ms", t < ms);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static String shownAlertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	/** A field of the app's object that no getter shows (a reader's player, an interaction's sound). */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == Object.class) {
					throw e;
				}
			}
		}
	}

	static ReaderState reader(BookActivity a) {
		try {
			return ((PageReader) field(a, "pageReader")).getReaderState();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static ReaderStates state(BookActivity a) {
		return reader(a).state;
	}

	/** Where the highlight of the words read so far ends in the text, 0 when there is none. */
	static int highlighted(View v) {
		CharSequence t = ((TextView) v).getText();
		ForegroundColorSpan[] spans = t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class) : new ForegroundColorSpan[0];
		return spans.length == 0 ? 0 : ((Spanned) t).getSpanEnd(spans[0]);
	}

	/** The view tagged with a page layer's name on the page that shows. */
	static View layer(BookActivity a, String name) {
		return ((ViewFlipper) a.findViewById(R.id.pager)).getCurrentView().findViewWithTag(name);
	}
}
