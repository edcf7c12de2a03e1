/*
 * Runs the tablet flow, selected by setting ShadowBuild's manufacturer before each test. The
 * library's parents-store tab covers the library with an extra view and sends the ask intent,
 * whose result decides the next step. A cancel, or a missing handler for the intent, removes the
 * cover again. An OK unlocks the parents' store and, when the tablet's parent account matches an
 * account the service holds, signs that parent in. The tablet's parent account is cleared after
 * each test.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.landarix.nabi.model.ParentAccount;
import com.landarix.nabi.service.account.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.api.CreateUserRequest;
import com.evtetec.istorytime.brands.BrandsTest;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.UserManager;

/**
 * The tablet build's account, from the tablet library's store tab: the "ask a parent" answer, and
 * the tablet's parent account signing in to the account that the service holds already.
 */
public class TabletAccountTest extends AccountTest {

	@Before
	public void onTheTablet() {
		// This manufacturer string selects the tablet behaviour under test.
		ShadowBuild.setManufacturer("Fuhu");
	}

	@After
	public void signOutOfTheTablet() {
		AccountManager.setParentAccount(null);
	}

	@Test
	public void theTabletParentSignsInToTheAccountTheServiceHolds() throws Exception {
		String email = "tab" + System.nanoTime() + "@example.com";
		Parent parent = new Parent();
		parent.setEmail(email);
		parent.setName("Tia Blue");
		parent.generateUuid();
		// The account is created on the service first, with the same id that the tablet's
		// ParentAccount below carries, so the sign-in finds an existing account.
		new CreateUserRequest(app, parent, "id-" + email, true).execute();
		AccountManager.setParentAccount(new ParentAccount("id-" + email, email, "Tia", "Blue"));

		LibraryActivity library = library();
		// askMom clicks the tab and answers the ask intent with RESULT_OK.
		BrandsTest.askMom(library, Activity.RESULT_OK);
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		assertEquals(email, UserManager.getUserManager().getLoggedInParent().getEmail());
		assertEquals(StoreActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void askAParentGoesBackToTheLibraryOrUnlocksTheParentsStore() throws Exception {
		LibraryActivity library = library();
		ViewGroup content = (ViewGroup) library.findViewById(android.R.id.content);
		// Child count of the content view before any click; a click adds one covering view, which
		// must be gone again when the flow ends.
		int views = content.getChildCount();
		// without the ask-a-parent screen, the cover comes off again
		shadowOf(app).checkActivities(true);
		library.findViewById(R.id.parentsStoreButton).performClick();
		assertEquals(views, content.getChildCount());
		// Turned off again, so the next ask intent is recorded and can be answered.
		shadowOf(app).checkActivities(false);

		library.findViewById(R.id.parentsStoreButton).performClick();
		assertEquals(views + 1, content.getChildCount());
		Intent ask = next();
		assertEquals("fuhu.action.nabiui.ASKMOM", ask.getAction());
		// A cancelled answer removes the cover and starts the library again with CLEAR_TOP.
		shadowOf(library).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(views, content.getChildCount());
		Intent back = next();
		assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		BrandsTest.askMom(library, Activity.RESULT_OK);
		// An OK answer writes both preferences before the store starts.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storeUnlocked", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NabiParentsStoreActive", false));
		assertEquals(StoreActivity.class.getName(), next().getComponent().getClassName());
	}
}
