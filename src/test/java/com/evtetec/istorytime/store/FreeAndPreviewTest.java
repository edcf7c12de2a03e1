/*
 * Gets a free book through the pink button and a preview of a priced book through the green one.
 * For each, it checks that the info screen closes and that the shelf copy carries the expected
 * preview flag. Both downloads must then finish, with the store product reporting its preview
 * installed.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoActivity;
import com.evtetec.istorytime.database.Librarian;

public class FreeAndPreviewTest extends StoreTest {

	private static final String BOAT = "com.evtetec.littleboat";
	private static final String MOON = "com.evtetec.moonpicnic";

	@Test
	public void aFreeBookAndAPreviewGoOnTheShelfAndDownload() throws Exception {
		signIn();
		openStore(new Intent());
		BookInfoActivity a = info(BOAT);
		a.findViewById(R.id.pinkButtonFrame).performClick();
		// isFinishing shows that the info screen closed itself straight after the tap.
		assertTrue(a.isFinishing());
		assertFalse(Librarian.getLibrarian().findBookOnShelf(BOAT).isPreview());

		a = info(MOON);
		a.findViewById(R.id.greenButtonFrame).performClick();
		assertTrue(a.isFinishing());
		assertTrue(Librarian.getLibrarian().findBookOnShelf(MOON).isPreview());

		waitForInstalled(BOAT, MOON);
		assertTrue(Librarian.getLibrarian().findStoreProduct(MOON).isPreviewInstalled());
	}
}
