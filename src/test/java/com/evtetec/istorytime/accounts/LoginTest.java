/*
 * Drives the login screen against the web service that AccountTest starts, and checks what each
 * sign-in leaves behind. The helper logIn fills both fields and presses sign in. Each test then
 * checks one outcome: the story-code dialog with the parent stored in UserManager, the service's
 * own error text in an alert, or a form message that comes before any request is sent.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.EvtetecDialog;

public class LoginTest extends AccountTest {

	/**
	 * Nothing here waits, so callers poll with waitFor or read the alert themselves once the click
	 * has been handled.
	 */
	private LoginActivity logIn(String email, String password) {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		((EditText) a.findViewById(R.id.editEmail)).setText(email);
		((EditText) a.findViewById(R.id.editPassword)).setText(password);
		a.findViewById(R.id.signInButton).performClick();
		return a;
	}

	@Test
	public void emailLoginStoresTheParentThenTakesAStoryCode() throws Exception {
		LoginActivity a = logIn(" Parent@Example.com ", "storytime");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvtetecDialog);
		assertEquals("5a3c1e2f-0b7d-4c8e-9f10-2a4b6c8d0e1f", UserManager.getUserManager().getLoggedInParent().getUuid());

		Dialog code = ShadowDialog.getLatestDialog();
		((EditText) code.findViewById(R.id.storyCodeText)).setText("moongift");
		code.findViewById(R.id.continueButton).performClick();
		Intent[] store = new Intent[1];
		// A one-element array lets the lambda keep the Intent it polled, because a lambda can only
		// capture effectively final locals; next() is called on each poll until one is non-null.
		waitFor(() -> (store[0] = next()) != null);
		assertEquals(StoreActivity.class.getName(), store[0].getComponent().getClassName());
		assertEquals(Arrays.asList("com.evtetec.moonpicnic"), store[0].getStringArrayListExtra("purchaseFromPromoRequest"));
		assertTrue(!code.isShowing());
	}

	@Test
	public void wrongPasswordShowsTheServiceMessage() throws Exception {
		logIn("parent@example.com", "wrong");
		assertEquals("Invalid email address or password.", alertMessage());
		assertNull(UserManager.getUserManager().getLoggedInParent());
	}

	@Test
	public void formChecksComeBeforeTheService() throws Exception {
		// An empty password gets the missing-information message; the second call uses an address
		// without an @ and gets the invalid-email message.
		logIn("parent@example.com", "");
		assertEquals(app.getString(R.string.form_more_info_message), alertMessage());
		logIn("parent.example.com", "storytime");
		assertEquals(app.getString(R.string.form_invalid_email_message), alertMessage());
	}
}
