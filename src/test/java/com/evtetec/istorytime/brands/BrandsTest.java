/*
 * Runs the app as its branded builds, chosen by setting ShadowBuild's manufacturer and model, each
 * starting from the library. On the tablet, the parents-store tab goes through askMom, which signs
 * in the tablet's parent account. The tablet's store answers a purchase with the
 * billing-unavailable message, and the kids' store and subscription offer show prices in coins.
 * Other manufacturer and model values change which social sign-in buttons the store's sign-up
 * offers. askMom is public and static so that TabletAccountTest can reuse it.
 */
package com.evtetec.istorytime.brands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landarix.nabi.model.ParentAccount;
import com.landarix.nabi.service.account.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.activity.SignUpActivity;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.SubscriptionActivity;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.store.StoreTest;

/** The branded builds, each started from the launcher on its device. */
public class BrandsTest extends StoreTest {

	/**
	 * The book whose purchase request and coin price are checked below.
	 */
	private static final String MOON = "com.evtetec.moonpicnic";

	@After
	public void signOutOfTheTablet() {
		AccountManager.setParentAccount(null);
	}

	/** Taps the tablet library's store tab, and a parent answers the Ask Mom dialog. */
	public static void askMom(LibraryActivity library, int answer) {
		library.findViewById(R.id.parentsStoreButton).performClick();
		// The intent is taken from the library's shadow, so the static method needs no test
		// instance and works for any library passed in.
		Intent ask = shadowOf(library).getNextStartedActivity();
		assertEquals("fuhu.action.nabiui.ASKMOM", ask.getAction());
		// Delivers the answer to the library as if the ask screen had returned it, with no data
		// intent.
		shadowOf(library).receiveResult(ask, answer, null);
	}

	/** The sign-up that the store offers to a parent who is not signed in. */
	private SignUpActivity signUpFromTheStore() throws Exception {
		// Opens the store from the intent the library started; without a signed-in parent, the
		// store must then start the sign-up screen, which is built from that intent.
		openStore(next());
		Intent signUp = next();
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		return Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
	}

	@Test
	public void theTabletSignsItsParentInAndSellsThroughItsStoreWithCoinsForKids() throws Exception {
		ShadowBuild.setManufacturer("Fuhu");
		String email = "brand" + System.nanoTime() + "@example.com";
		AccountManager.setParentAccount(new ParentAccount("id-" + email, email, "Tia", "Blue"));
		LibraryActivity library = library();
		// The tablet layout shows its own row of tab buttons.
		assertEquals(View.VISIBLE, library.findViewById(R.id.fuhu_tab_buttons).getVisibility());
		askMom(library, Activity.RESULT_OK);
		waitFor(() -> UserManager.getUserManager().getLoggedInParent() != null);
		// The stored name joins the account's first and last names with a space: "Tia" and "Blue"
		// give "Tia Blue".
		assertEquals("Tia Blue", UserManager.getUserManager().getLoggedInParent().getName());

		// The parents' store: the tablet's store answers unpaid.
		StoreActivity parents = openStore(next().putExtra(StoreActivity.REQUEST_PURCHASE_INTENT, MOON));
		// Asking to buy MOON in the parents' store gets the billing-unavailable alert, and the
		// book stays off the shelf.
		assertEquals(app.getString(R.string.purchase_error_billing_unavailable), alertMessage());
		assertNull(Librarian.getLibrarian().findBookOnShelf(MOON));

		parents.findViewById(R.id.kidsStoreButton).performClick();
		// The kids' store button starts another store intent, opened here to reach its book list.
		ListView list = (ListView) openStore(next()).findViewById(R.id.storeListView);
		// MOON is expected at position 6. getView builds the row without attaching it, and the
		// price shows the coin amount as a decimal followed by "coins".
		View moon = list.getAdapter().getView(6, null, list);
		assertEquals("199.0 coins", ((TextView) moon.findViewById(R.id.localizedPrice)).getText());
		assertEquals(View.VISIBLE, moon.findViewById(R.id.nabiCoinsIcon).getVisibility());

		// The kids' subscription offer, priced in the tablet store's coins.
		info("com.evtetec.rainyday").findViewById(R.id.yellow_button_frame).performClick();
		// The yellow button on the rainyday info screen starts the subscription offer, which is
		// built from that intent.
		SubscriptionActivity offer = Robolectric.buildActivity(SubscriptionActivity.class, next()).setup().get();
		TextView month = (TextView) offer.findViewById(R.id.topButtonText);
		// The prices arrive asynchronously, so the test waits until the top button's text is
		// non-empty.
		waitFor(() -> month.length() > 0);
		// Each button reads the period followed by its price in coins.
		assertEquals("1 month 499 coins", month.getText().toString());
		assertEquals("6 months 2399 coins", ((TextView) offer.findViewById(R.id.middleButtonText)).getText().toString());
		assertEquals("1 year 3999 coins", ((TextView) offer.findViewById(R.id.bottomButtonText)).getText().toString());
	}

	@Test
	public void theAmazonBuildOffersNoGoogleSignUp() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		// Outside the tablet, the library's plain store button opens the store.
		library().findViewById(R.id.storeButton).performClick();
		SignUpActivity signUp = signUpFromTheStore();
		// This manufacturer drops the Google button but keeps Facebook.
		assertNull(signUp.findViewById(R.id.googleButton));
		assertNotNull(signUp.findViewById(R.id.facebookButton));
	}

	@Test
	public void theCostcoTabletOffersNoSocialSignIn() throws Exception {
		ShadowBuild.setManufacturer("Fuhu");
		// With this model on the tablet manufacturer, both social buttons go away and only email
		// sign-up remains.
		ShadowBuild.setModel("nabi Costco");
		askMom(library(), Activity.RESULT_OK);
		SignUpActivity signUp = signUpFromTheStore();
		assertNull(signUp.findViewById(R.id.googleButton));
		assertNull(signUp.findViewById(R.id.facebookButton));
		assertNotNull(signUp.findViewById(R.id.emailButton));
	}
}
