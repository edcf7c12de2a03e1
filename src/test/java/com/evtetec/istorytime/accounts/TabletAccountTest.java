package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.landarix.nabi.model.ParentAccount;
import com.landarix.nabi.service.account.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.service.NabiAccountManager;
import com.evtetec.istorytime.service.UserManager;

/**
 * The tablet build's account (no screen of the other builds calls these): the tablet's parent
 * account registers, signs in when it exists already, and the "ask a parent" answer.
 */
public class TabletAccountTest extends AccountTest {

	@After
	public void signOutOfTheTablet() {
		AccountManager.setParentAccount(null);
	}

	@Test
	public void theTabletParentRegistersOnceThenSignsIn() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		String email = "tab" + System.nanoTime() + "@example.com";
		AccountManager.setParentAccount(new ParentAccount("id-" + email, email, "Tia", "Blue"));
		assertTrue(NabiAccountManager.getManager().autoRegister(a, null));
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		assertEquals("Tia Blue", UserManager.getUserManager().getLoggedInParent().getName());
		assertEquals(LibraryActivity.class.getName(), next(a).getComponent().getClassName());

		// Registering again finds the account and signs in with it.
		UserManager.getUserManager().logoutParent();
		assertTrue(NabiAccountManager.getManager().autoRegister(a, null));
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		assertEquals(email, UserManager.getUserManager().getLoggedInParent().getEmail());
	}

	@Test
	public void askAParentUnlocksTheStoreOrGoesBackToTheLibrary() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		NabiAccountManager.getManager().showSignUp(a, null);
		assertEquals(1, content.getChildCount());
		assertEquals("fuhu.action.nabiui.ASKMOM", next(a).getAction());
		NabiAccountManager.getManager().onActivityResult(a, NabiAccountManager.ASK_MOM_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(0, content.getChildCount());
		Intent back = next(a);
		assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		NabiAccountManager.getManager().showSignUp(a, null);
		NabiAccountManager.getManager().onActivityResult(a, NabiAccountManager.ASK_MOM_CODE, Activity.RESULT_OK, null);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("storeUnlocked", false));
	}
}
