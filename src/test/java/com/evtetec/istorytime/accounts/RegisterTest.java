/*
 * Tests registration, both from the register form and through UserManager directly. Tests fill the
 * form, press register and wait for the outcome. The outcome may be the story-code dialog for a
 * new account, the service's message for an address it already holds, or the privacy message when
 * the agreement box is unticked. When the supplied uuid is already taken, registration must end
 * with a fresh one. Addresses built from System.nanoTime keep each run away from accounts left by
 * earlier ones.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.RegisterActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.EvtetecDialog;

public class RegisterTest extends AccountTest {

	/**
	 * Only fills the fields and leaves pressing register to the caller, so a test can change other
	 * controls, such as the agreement box, in between.
	 */
	private RegisterActivity fill(String name, String email, String password) {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		((EditText) a.findViewById(R.id.nameEdit)).setText(name);
		((EditText) a.findViewById(R.id.emailEdit)).setText(email);
		((EditText) a.findViewById(R.id.passwordEdit)).setText(password);
		return a;
	}

	@Test
	public void emailRegistrationLogsInThenAnEmptyCodeGoesToTheStore() throws Exception {
		String email = "reg" + System.nanoTime() + "@example.com";
		// The upper-cased address and the padded name must come back on the stored parent as the
		// lower-case address and the trimmed name "Robin".
		RegisterActivity a = fill(" Robin ", email.toUpperCase(), "secret1");
		a.findViewById(R.id.registerButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvtetecDialog);
		Parent p = UserManager.getUserManager().getLoggedInParent();
		assertEquals(email, p.getEmail());
		assertEquals("Robin", p.getName());

		Dialog code = ShadowDialog.getLatestDialog();
		// The code field is left empty, so continue closes the dialog and goes straight to the
		// store.
		code.findViewById(R.id.continueButton).performClick();
		assertFalse(code.isShowing());
		Intent store = next();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		// CLEAR_TOP is tested as a bit of the flags, because other flags may be set along with it.
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void aTakenUuidIsReplacedAndTried() throws Exception {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		Parent p = UserManager.getUserManager().createNewUser("Kim", "uuid" + System.nanoTime() + "@example.com");
		p.setUuid("5a3c1e2f-0b7d-4c8e-9f10-2a4b6c8d0e1f");
		UserManager.getUserManager().registerNewUser(a, p, "secret1");
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		String uuid = UserManager.getUserManager().getLoggedInParent().getUuid();
		assertNotEquals("5a3c1e2f-0b7d-4c8e-9f10-2a4b6c8d0e1f", uuid);
		// The pattern is the lower-case hex 8-4-4-4-12 form; the uuid is passed as the message, so
		// a failure shows the value.
		assertTrue(uuid, uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	@Test
	public void anExistingAccountLeadsToLogIn() throws Exception {
		RegisterActivity a = fill("Sam", "parent@example.com", "other");
		a.findViewById(R.id.registerButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An account for parent@example.com already exists. Please sign in.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		assertNull(UserManager.getUserManager().getLoggedInParent());
	}

	@Test
	public void theUntickedAgreeBoxStopsRegistration() throws Exception {
		RegisterActivity a = fill("Lee", "agree" + System.nanoTime() + "@example.com", "secret1");
		// One click on the box must leave it unticked, so the form starts with it ticked.
		a.findViewById(R.id.agreeCheckButton).performClick();
		a.findViewById(R.id.registerButton).performClick();
		assertEquals(app.getString(R.string.privacy_dialog_message), alertMessage());
		assertNull(UserManager.getUserManager().getLoggedInParent());
	}
}
