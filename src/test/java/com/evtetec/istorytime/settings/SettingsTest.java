/*
 * Covers the settings screen built by InfoActivity. Plain rows are clicked through the list with
 * tap, and ButtonPreference rows through rowButton, which finds the image button the row draws.
 * After each click, the started intent from next() or the alert from shownAlert is checked. The
 * tests cover the account rows and store lock, signing out and returning from the store, an active
 * subscription's row, the info rows when no store or mail app can answer, and the newsletter
 * dialog's validation and subscription round trip with the server.
 */
package com.evtetec.istorytime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.CancelSubscriptionActivity;
import com.evtetec.istorytime.activity.ChangePasswordActivity;
import com.evtetec.istorytime.activity.InfoActivity;
import com.evtetec.istorytime.activity.LoginActivity;
import com.evtetec.istorytime.activity.SocialActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.SubscriptionActivity;
import com.evtetec.istorytime.activity.WebActivity;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.NewsletterDialog;

public class SettingsTest extends SettingsAppTest {

	/** The image button of a ButtonPreference row as the list shows it. */
	private static ImageButton rowButton(PreferenceFragment settings, String key) {
		// The list has no real window here, so it is measured and laid out by hand. The 4000 px
		// height gives rows far down the list child views too; without it, a lower row would not
		// be found.
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 1024, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child indexes start at the first visible position, so adding that offset maps a
			// child back to its adapter item, compared by identity with the fragment's preference.
			if (list.getAdapter().getItem(list.getFirstVisiblePosition() + i) == settings.findPreference(key)) {
				return (ImageButton) list.getChildAt(i).findViewById(R.id.pref_button);
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void accountRowsLeadToTheirScreensAndTheStoreLockToggles() {
		PreferenceFragment settings = openSettings();
		assertEquals("1.0 / 1", settings.findPreference("about_me").getSummary());

		rowButton(settings, "sign_in").performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		rowButton(settings, "subscription").performClick();
		assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());

		// The sync and restore rows are told apart by a boolean extra on the started intent, not
		// by their target class.
		tap(settings, "syncPurchases");
		assertTrue(next().getBooleanExtra("syncRequest", false));
		tap(settings, "restorePurchases");
		assertTrue(next().getBooleanExtra("restoreRequest", false));
		tap(settings, "changePassword");
		assertEquals(ChangePasswordActivity.class.getName(), next().getComponent().getClassName());

		// The lock starts checked. After one tap, the stored value is read with true as default,
		// so a missing value would also fail the check.
		CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("storeLockEnabled");
		assertTrue(lock.isChecked());
		tap(settings, "storeLockEnabled");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storeLockEnabled", true));
	}

	@Test
	public void theSignInRowSignsOutAndGoesToTheStore() {
		// Setting a signed-in parent on UserManager before the screen opens turns the sign-in row
		// into a sign-out row that shows the email.
		Parent parent = new Parent();
		parent.setName("Sam");
		parent.setEmail("settings-signout@example.com");
		parent.generateUuid();
		UserManager.getUserManager().setLoggedInParent(parent);

		// The controller is kept so the same activity can later be paused, stopped, restarted and
		// resumed.
		ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class).setup();
		PreferenceFragment settings = (PreferenceFragment) info.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(app.getString(R.string.pref_signout), settings.findPreference("sign_in").getTitle());
		assertEquals("Signed in as settings-signout@example.com", settings.findPreference("sign_in").getSummary());

		rowButton(settings, "sign_in").performClick();
		// Signing out happens on the button click itself, before the alert is confirmed.
		assertNull(UserManager.getUserManager().getLoggedInParent());
		AlertDialog alert = shownAlert();
		assertEquals(app.getString(R.string.logout_message), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StoreActivity.class.getName(), next().getComponent().getClassName());
		// back from the store, the row offers to sign in
		info.pause().stop().restart().resume();
		assertEquals(app.getString(R.string.pref_signin), settings.findPreference("sign_in").getTitle());
		assertEquals(app.getString(R.string.pref_signin_desc), settings.findPreference("sign_in").getSummary());
	}

	@Test
	public void anActiveSubscriptionsRowOffersToCancelIt() throws Exception {
		// The server runs before paidSubscription sets up the active subscription that the row's
		// title reflects.
		server.StoryServer.start();
		paidSubscription();

		PreferenceFragment settings = openSettings();
		assertEquals(app.getString(R.string.pref_subscription_active), settings.findPreference("subscription").getTitle());
		rowButton(settings, "subscription").performClick();
		assertEquals(CancelSubscriptionActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void infoRowsOpenPagesAndFallBackToTheWebWithoutAStoreOrMailApp() {
		// With activity checking on, starting an intent no app handles fails. That models a device
		// without a store or mail app, while rows that start the app's own screens still work.
		shadowOf(app).checkActivities(true);
		PreferenceFragment settings = openSettings();

		tap(settings, "about_me");
		assertEquals(R.raw.about_istorytime, next().getIntExtra(WebActivity.EXTRA_RESOURCE_ID, -1));
		tap(settings, "faq");
		assertEquals(app.getString(R.string.pref_faq_url), next().getStringExtra("url"));
		tap(settings, "privacy");
		assertEquals(app.getString(R.string.pref_privacy_url), next().getStringExtra("url"));
		tap(settings, "rate");
		// The rate address is the configured prefix followed by the app's package name.
		assertEquals(app.getString(R.string.pref_rate_url) + app.getPackageName(), next().getStringExtra("url"));
		tap(settings, "website");
		assertEquals(app.getString(R.string.pref_website_apps_url_google), next().getStringExtra("url"));
		tap(settings, "share");
		assertEquals(SocialActivity.class.getName(), next().getComponent().getClassName());

		tap(settings, "support");
		// The support row needs a mail app, so it falls back to an alert saying none is installed.
		assertEquals(app.getString(R.string.share_no_email_clients_installed), shadowOf(shownAlert()).getMessage());
	}

	/** Subscribes what the newsletter dialog holds; gives the service's answer once the progress dialog goes. */
	private static CharSequence subscribe(NewsletterDialog dialog) throws InterruptedException {
		// The click shows a progress dialog with newsletter_progess_desc at once. waitFor then
		// polls until the latest alert is no longer a ProgressDialog, meaning the service's answer
		// replaced it, and that answer's message is returned.
		dialog.findViewById(R.id.SubscribeButton).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.newsletter_progess_desc),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(shownAlert()).getMessage();
	}

	@Test
	public void theNewsletterSubscribesOnlyAValidAddressToTheMailingList() throws Exception {
		server.StoryServer.start();
		PreferenceFragment settings = openSettings();
		tap(settings, "newsletter");
		NewsletterDialog dialog = (NewsletterDialog) ShadowDialog.getLatestDialog();
		EditText email = (EditText) dialog.findViewById(R.id.EMailField);

		// An invalid address is rejected with an alert before any request, and the newsletter
		// dialog stays open for another try.
		email.setText("not an address");
		dialog.findViewById(R.id.SubscribeButton).performClick();
		assertEquals(app.getString(R.string.form_invalid_email_message), shadowOf(shownAlert()).getMessage());
		shownAlert().dismiss();
		assertTrue(dialog.isShowing());

		// Surrounding spaces are trimmed both before subscribing and before the address is saved
		// under newsletterEmail.
		email.setText(" reader@example.com ");
		assertEquals(app.getString(R.string.signup_thanks_subscription), subscribe(dialog));
		assertFalse(dialog.isShowing());
		assertEquals("reader@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("newsletterEmail", null));

		// A second subscription through a newly opened dialog gets the already-on-the-list reply
		// naming the saved address.
		tap(settings, "newsletter");
		assertEquals("reader@example.com is already on the mailing list.", subscribe((NewsletterDialog) ShadowDialog.getLatestDialog()));
	}
}
