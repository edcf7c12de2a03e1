/*
 * Drives the library shelf under Robolectric through launching the app, reordering covers by drag,
 * deleting in edit mode, tapping a free book with no parent signed in, and reacting to a
 * download-complete broadcast. Most tests get the shelf activity from library(). They read the
 * shelf order back with shelf(), which matches each cell's cover bitmap against the bitmaps
 * BookFileManager gives for the preset ids. Touches go to the grid rather than to the cells,
 * through touch() and event(), so the grid's own hit testing and long-press timing decide what
 * happens.
 */
package com.evtetec.istorytime.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.StartApp;
import com.evtetec.istorytime.activity.ForceSignUpActivity;
import com.evtetec.istorytime.activity.LaunchActivity;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.MeasureActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.WelcomeActivity;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.service.BookDownloadTask;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.service.UserManager;

/**
 * The qualifiers fix a 1024 by 768 landscape mdpi screen, so the cell positions that touch() aims
 * at come from that layout.
 */
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class LibraryTest extends AppTest {

	/** The preset books, highest order_index first. */
	private static final List<String> PRESETS = Arrays.asList("MadOne", "com.evtetec.sc.gs", "com.evtetec.iamsb", "com.evtetec.robinhood2");

	/**
	 * A parent signed in before launch makes every free cell show its download button, and the
	 * launcher chain must start MeasureActivity, LaunchActivity and LibraryActivity in that order.
	 */
	@Test
	public void startsFromTheLauncherToTheShelf() throws Exception {
		// A parent signed in earlier: free books offer their download (with none, the unlock button).
		Parent parent = new Parent();
		parent.setEmail("library-start@example.com");
		parent.generateUuid();
		// The parent gets an email and a uuid before it is set as the signed-in parent of the
		// UserManager singleton.
		UserManager.getUserManager().setLoggedInParent(parent);

		// The activities come back in the order they were started, so index 2 is the shelf and
		// index 1 the launch screen.
		List<Activity> started = StartApp.startFromLauncher();
		List<Class<?>> screens = new ArrayList<>();
		for (Activity a : started) {
			screens.add(a.getClass());
		}
		assertEquals(Arrays.asList(MeasureActivity.class, LaunchActivity.class, LibraryActivity.class), screens);
		// back from the shelf leaves the app, not to the splash again
		assertTrue(started.get(0).isFinishing() && started.get(1).isFinishing());
		// The launch screen's static background is still visible after it has handed off to the
		// shelf.
		assertEquals(View.VISIBLE, started.get(1).findViewById(R.id.staticBkgd).getVisibility());
		// With no drag yet, the covers appear in the PRESETS order.
		assertEquals(PRESETS, shelf(started.get(2)));
		for (View cell : cells(started.get(2))) {
			assertEquals(View.VISIBLE, cell.findViewById(R.id.freeLabel).getVisibility());
			assertEquals(View.VISIBLE, cell.findViewById(R.id.downloadButton).getVisibility());
		}
		// getNextStartedActivity reads the intent Robolectric recorded for the store button,
		// without the store actually running.
		started.get(2).findViewById(R.id.storeButton).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(started.get(2)).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * With no signed-in parent, a welcome screen is started on top of the shelf as a fourth
	 * activity.
	 */
	@Test
	public void aStartBeforeAnyParentHasSignedInWelcomes() throws Exception {
		List<Activity> started = StartApp.startFromLauncher();
		assertEquals(LibraryActivity.class, started.get(2).getClass());
		assertEquals(WelcomeActivity.class, started.get(3).getClass());
	}

	/**
	 * A down on the first cell followed by a one-second idle of the main looper lets the grid's
	 * long-press fire, and moving and releasing over the third cell drops the cover there. Worked:
	 * MadOne, sc.gs, iamsb, robinhood2 becomes iamsb, sc.gs, MadOne, robinhood2, so the first and
	 * third books swap while the middle one stays.
	 */
	@Test
	public void aCoverDraggedToAnotherCellKeepsItsPlace() throws Exception {
		Activity library = library();
		View grid = library.findViewById(R.id.libraryGridView);
		View from = cells(library).get(0), to = cells(library).get(2);
		touch(grid, MotionEvent.ACTION_DOWN, from);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_MOVE, to);
		touch(grid, MotionEvent.ACTION_UP, to);
		List<String> moved = Arrays.asList("com.evtetec.iamsb", "com.evtetec.sc.gs", "MadOne", "com.evtetec.robinhood2");
		assertEquals(moved, shelf(library));

		// startApp and a freshly built LibraryActivity showing the same order prove that the move
		// was stored, not only drawn.
		startApp();
		assertEquals(moved, shelf(Robolectric.buildActivity(LibraryActivity.class).setup().get()));
	}

	/**
	 * The same long press, released without moving, puts the shelf into edit mode, where the cells
	 * show a delete icon.
	 */
	@Test
	public void editModeDeletesABookAndATapLeavesIt() throws Exception {
		Activity library = library();
		View grid = library.findViewById(R.id.libraryGridView);
		List<View> cells = cells(library);
		touch(grid, MotionEvent.ACTION_DOWN, cells.get(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_UP, cells.get(0));

		// Deleting the second cell asks for confirmation with the book's title in the dialog
		// title. The positive button removes the book, and the idle lets the removal reach the
		// grid, which closes the gap.
		cells.get(1).findViewById(R.id.deleteIcon).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Smurfs Classics: Giant Smurf?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("MadOne", "com.evtetec.iamsb", "com.evtetec.robinhood2"), shelf(library));
		// The remaining cells still show the delete overlay, so edit mode outlasts a deletion.
		assertEquals(View.VISIBLE, cells(library).get(0).findViewById(R.id.delete_overlay).getVisibility());

		// A plain tap on the grid at 500,600 leaves edit mode and hides the overlay again.
		grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 500, 600));
		grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 500, 600));
		assertEquals(View.INVISIBLE, cells(library).get(0).findViewById(R.id.delete_overlay).getVisibility());
	}

	/**
	 * With no idle between down and up this is a tap, not a long press. On the fourth cell, a free
	 * book, it leads to ForceSignUpActivity because no parent is signed in.
	 */
	@Test
	public void aFreeBookTappedWithNoParentOpensTheUnlockFlow() throws Exception {
		Activity library = library();
		View grid = library.findViewById(R.id.libraryGridView);
		touch(grid, MotionEvent.ACTION_DOWN, cells(library).get(3));
		touch(grid, MotionEvent.ACTION_UP, cells(library).get(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ForceSignUpActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The book is marked installed in the database before the broadcast, so the cell refreshed by
	 * DOWNLOAD_COMPLETE_ACTION finds it installed and hides its glass and unlock button.
	 */
	@Test
	public void aFinishedDownloadShowsOnTheShelf() throws Exception {
		Activity library = library();
		ShelfBook book = Librarian.getLibrarian().findBookOnShelf("MadOne");
		book.setInstalled(true);
		Librarian.getLibrarian().updateBook(book);
		library.sendBroadcast(new Intent(BookDownloadTask.DOWNLOAD_COMPLETE_ACTION).putExtra("identifier", "MadOne").putExtra("success", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, cells(library).get(0).findViewById(R.id.bookImageGlass).getVisibility());
		assertEquals(View.INVISIBLE, cells(library).get(0).findViewById(R.id.unlockButton).getVisibility());
	}

	/** The books whose covers the shelf shows, in order. */
	private static List<String> shelf(Activity library) {
		List<String> shown = new ArrayList<>();
		for (View cell : cells(library)) {
			// A cell matches a preset only when its drawable holds the very Bitmap object that
			// getShelfBitmap returns. A cell matching no preset adds nothing, so the list can be
			// shorter than the cells.
			Bitmap cover = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.bookImage)).getDrawable()).getBitmap();
			for (String id : PRESETS) {
				if (BookFileManager.getManager(id).getShelfBitmap(library) == cover) {
					shown.add(id);
				}
			}
		}
		return shown;
	}

	/** A touch on the grid at the centre of the cell. */
	private static void touch(View grid, int action, View cell) {
		// The point is the cell's centre in grid coordinates less the grid's vertical scroll.
		// Example: a cell at left 0 and top 400, 200 wide and 300 high, with scrollY 100, gives x
		// 100 and y 400 + 150 - 100 = 450.
		grid.dispatchTouchEvent(event(action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f - grid.getScrollY()));
	}

	private static MotionEvent event(int action, float x, float y) {
		// Down time and event time are both the current uptime, the meta state is 0, and every
		// call obtains a new MotionEvent.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}
}
