/*
 * Checks the sign-up chooser and its variants. The chooser's layout follows the neverLoggedIn
 * preference. A fresh install gets the forced layout without a store button and clears
 * shouldShowSignUp. A device that has logged in before gets the email, sign-in and store buttons
 * plus a privacy link. The forced and thank-you screens keep their own layouts. The welcome screen
 * leads to the chooser, or finishes when its background is tapped.
 */
package com.evtetec.istorytime.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.ForceSignUpActivity;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.RegisterActivity;
import com.evtetec.istorytime.activity.SignUpActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;
import com.evtetec.istorytime.activity.ThankYouSignUpActivity;
import com.evtetec.istorytime.activity.WebActivity;
import com.evtetec.istorytime.activity.WelcomeActivity;

public class SignUpTest extends AccountTest {

	@Test
	public void chooserOffersAccountsThenStoreOnceSignedInBefore() {
		SignUpActivity first = Robolectric.setupActivity(SignUpActivity.class);
		// On a fresh install neverLoggedIn is unset, and the chooser must fall back to the forced
		// layout, which has no store button.
		assertNull("a fresh install gets the forced sign-up, without the store button", first.findViewById(R.id.storeButton));
		// The read defaults to true, so a false result can only come from the screen having
		// written false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shouldShowSignUp", true));

		// Records a past login, so the next chooser that is set up gets the full layout.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("neverLoggedIn", false).commit();
		SignUpActivity a = Robolectric.setupActivity(SignUpActivity.class);
		a.findViewById(R.id.emailButton).performClick();
		assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());
		a.findViewById(R.id.signInButton).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		a.findViewById(R.id.storeButton).performClick();
		Intent store = next();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The privacy text's link opens the app's web page screen.
		TextView privacy = (TextView) a.findViewById(R.id.privacy);
		Spanned text = (Spanned) privacy.getText();
		// Exactly one clickable span is expected. Calling its onClick directly does what a tap on
		// the link would do.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(privacy);
		Intent web = next();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The address travels in the url extra, not as the intent's data.
		assertEquals("https://www.storybooks.example/privacy", web.getStringExtra("url"));
	}

	@Test
	public void forcedAndThankYouVariantsKeepTheirOwnLayouts() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("neverLoggedIn", false).commit();
		// The forced variant has no store button even after a past login, unlike the chooser
		// above.
		assertNull(Robolectric.setupActivity(ForceSignUpActivity.class).findViewById(R.id.storeButton));

		// IS_SUBSCRIPTION selects the subscription wording of the thanks text, while the email
		// sign-up button is still offered.
		Intent i = new Intent(app, ThankYouSignUpActivity.class).putExtra(ThankYouPurchaseActivity.IS_SUBSCRIPTION, true);
		ThankYouSignUpActivity t = Robolectric.buildActivity(ThankYouSignUpActivity.class, i).setup().get();
		assertEquals(app.getString(R.string.signup_thanks_subscription), ((TextView) t.findViewById(R.id.thanksText)).getText().toString());
		assertNotNull(t.findViewById(R.id.emailButton));
	}

	@Test
	public void welcomeLeadsToSignUpOrCloses() {
		WelcomeActivity w = Robolectric.setupActivity(WelcomeActivity.class);
		w.findViewById(R.id.signInButton).performClick();
		assertEquals(SignUpActivity.class.getName(), next().getComponent().getClassName());
		// A tap on the root layout, away from the sign-in button, closes the welcome screen.
		w.findViewById(R.id.rootLayout).performClick();
		assertTrue(w.isFinishing());
	}
}
