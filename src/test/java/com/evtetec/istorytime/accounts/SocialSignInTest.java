/*
 * Signs in through the Facebook LoginManager and Google Plus classes, whose setAccount calls
 * choose the account the next sign-in returns. Each successful sign-in must end in the story-code
 * dialog, with the account's email on the parent in UserManager. After logoutParent, the same
 * account signs in again from the login screen. An account without an email gets a warning, and a
 * null account behaves as a cancelled sign-in.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.login.LoginManager;
import com.google.android.gms.plus.Plus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.RegisterActivity;
import com.evtetec.istorytime.activity.SignUpActivity;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.EvtetecDialog;

public class SocialSignInTest extends AccountTest {

	/**
	 * Clears both accounts so that a later test does not sign in with one left over from here.
	 */
	@After
	public void signOutOfTheStandIns() {
		LoginManager.setAccount(null, null, null);
		Plus.setAccount(null, null, null);
	}

	/**
	 * Waits for the story-code dialog, which appears once the parent is set, then compares the
	 * logged-in parent's email.
	 */
	private void waitForParent(String email) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvtetecDialog);
		assertEquals(email, UserManager.getUserManager().getLoggedInParent().getEmail());
	}

	/** Registers from the sign-up chooser, signs out, then logs in again with the same account. */
	@Test
	public void facebookRegistersThenLogsInAfterSignOut() throws Exception {
		String email = "fb" + System.nanoTime() + "@example.com";
		// The two setAccount calls take their arguments in different orders: here the email comes
		// last, while for Plus below it comes first.
		LoginManager.setAccount("fb-" + email, "Fay Book", email);
		Robolectric.setupActivity(SignUpActivity.class).findViewById(R.id.facebookButton).performClick();
		waitForParent(email);

		UserManager.getUserManager().logoutParent();
		assertNull(UserManager.getUserManager().getLoggedInParent());
		// After the app is started again, the parent must still be absent, so start-up must not
		// restore the logged-out parent.
		startApp();
		assertNull("signed out for good", UserManager.getUserManager().getLoggedInParent());

		// Resetting ShadowDialog makes waitForParent see the dialog from this second sign-in, not
		// the one left over from registration.
		ShadowDialog.reset();
		Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.facebookButton).performClick();
		waitForParent(email);
	}

	@Test
	public void googleRegistersThenLogsIn() throws Exception {
		String email = "gp" + System.nanoTime() + "@example.com";
		Plus.setAccount(email, "Gus Plus", "gp-" + email);
		Robolectric.setupActivity(RegisterActivity.class).findViewById(R.id.googleButton).performClick();
		waitForParent(email);
		assertEquals("Gus Plus", UserManager.getUserManager().getLoggedInParent().getName());

		UserManager.getUserManager().logoutParent();
		ShadowDialog.reset();
		Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.googleButton).performClick();
		waitForParent(email);
	}

	@Test
	public void facebookWithoutEmailWarnsAndACancelDoesNothing() throws Exception {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		// The account has an id and a name but a null email.
		LoginManager.setAccount("fb-noemail", "No Mail", null);
		a.findViewById(R.id.facebookButton).performClick();
		assertEquals(app.getString(R.string.facebook_no_email_message), alertMessage());

		// Clears the warning so that the null check below can only refer to the second click.
		ShadowAlertDialog.reset();
		LoginManager.setAccount(null, null, null);
		a.findViewById(R.id.facebookButton).performClick();
		// A null account acts as a cancel: no activity is started, no alert is shown and no parent
		// is set.
		assertNull(next());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(UserManager.getUserManager().getLoggedInParent());
	}
}
