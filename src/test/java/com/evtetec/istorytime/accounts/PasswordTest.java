/*
 * Covers the two password screens. Forgot-password is reached from the login link and sends its
 * request; once the confirmation alert's positive button is pressed, the screen finishes.
 * Change-password first refuses when no parent is logged in. After a fresh account is registered,
 * it rejects a mismatched confirmation and accepts a matching one.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.ChangePasswordActivity;
import com.evtetec.istorytime.activity.ForgotPasswordActivity;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.service.UserManager;

public class PasswordTest extends AccountTest {

	@Test
	public void forgotPasswordFromLogInSendsTheMailThenGoesBack() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.forgotPassword).performClick();
		// This is the intent that the login screen started; the forgot-password activity is built
		// from it, so any extras the login screen set also reach that activity.
		Intent forgot = next();
		assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());

		ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
		((EditText) a.findViewById(R.id.emailEdit)).setText("parent@example.com");
		a.findViewById(R.id.continueButton).performClick();
		// The sent message only appears after the service answers, so the test polls instead of
		// reading the dialog right after the click.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.forgot_password_sent_message), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The intent started by the OK press is discarded; only the screen's finishing state is
		// checked.
		next();
		assertTrue(a.isFinishing());
	}

	@Test
	public void changePasswordNeedsAParentAndTwoEqualNewPasswords() throws Exception {
		ChangePasswordActivity out = Robolectric.setupActivity(ChangePasswordActivity.class);
		out.findViewById(R.id.change_password_button).performClick();
		assertEquals(app.getString(R.string.change_pass_not_logged_in), alertMessage());
		// With no parent logged in, the screen shows its alert and then finishes instead of
		// staying open.
		assertTrue(out.isFinishing());

		// System.nanoTime gives each run a new address, so the registration does not collide with
		// an account made earlier on the same service.
		String email = "pw" + System.nanoTime() + "@example.com";
		UserManager.getUserManager().registerNewUser(out, UserManager.getUserManager().createNewUser("Pat", email), "old-one");
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		ChangePasswordActivity a = Robolectric.setupActivity(ChangePasswordActivity.class);
		((EditText) a.findViewById(R.id.current_password)).setText("old-one");
		((EditText) a.findViewById(R.id.new_password)).setText("new-one");
		((EditText) a.findViewById(R.id.confirm_password)).setText("new-oen");
		// The confirmation differs from the new password only by two swapped letters, so only the
		// equality check can reject it.
		a.findViewById(R.id.change_password_button).performClick();
		assertEquals(app.getString(R.string.password_match_fail), alertMessage());

		((EditText) a.findViewById(R.id.confirm_password)).setText("new-one");
		// Only the confirmation field is corrected; the current and new values stay as they were
		// set above. Success shows its message and finishes the screen.
		a.findViewById(R.id.change_password_button).performClick();
		assertEquals(app.getString(R.string.password_changed_success), alertMessage());
		assertTrue(a.isFinishing());
	}
}
