/*
 * Buys a book with Tapjoy points. The test first reads the balance through TapJoyService and
 * spends all of it, so the info screen shows 0 Points against a price of 199 Points. At that
 * balance a tap only raises the not-enough alert. After awarding exactly 199 points and waiting
 * for the service to report them, the tap sends TapjoyPurchaseRequest to the store. Replaying it
 * must shelve the book, thank the user, install the book, drain the balance to 0 and record the
 * book with the service.
 */
package com.evtetec.istorytime.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.BookInfoTapJoyActivity;
import com.evtetec.istorytime.activity.ThankYouPurchaseActivity;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.TapJoyService;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoySpendPointsNotifier;

public class TapjoyTest extends StoreTest {

	private static final String MOON = "com.evtetec.moonpicnic";

	private static String text(BookInfoTapJoyActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pointsBuyABookOnceTheBalanceCoversIt() throws Exception {
		final Parent parent = signIn();
		openStore(new Intent());
		// start from an empty balance
		TapJoyService.getInstance().refreshPoints();
		// A non-null currency name is taken as the sign that refreshPoints has answered, so
		// getCurrentPoints is up to date for the spend below.
		waitFor(() -> TapJoyService.getInstance().getCurrencyName() != null);
		// Both callbacks are empty because the test does not wait on the spend itself; it waits
		// for the screen to show 0 Points.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(TapJoyService.getInstance().getCurrentPoints(), new TapjoySpendPointsNotifier() {
			public void getSpendPointsResponse(String currencyName, int pointTotal) {
			}

			public void getSpendPointsResponseFailed(String error) {
			}
		});

		final BookInfoTapJoyActivity a = Robolectric.buildActivity(BookInfoTapJoyActivity.class, new Intent(app, BookInfoTapJoyActivity.class).putExtra("identifier", MOON)).setup().get();
		waitFor(() -> text(a, R.id.tapjoyUserPointsText).equals("0 Points"));
		assertEquals("199 Points", text(a, R.id.tapjoyCostText));
		a.findViewById(R.id.blue_button_frame).performClick();
		assertEquals(String.format(app.getString(R.string.tapjoy_not_enough_points), "Points"), alertMessage());
		// No intent means the shortfall stopped the purchase before the store was asked.
		assertNull(next());

		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(199);
		// The award is asynchronous, so the tap waits until the service's balance covers the
		// 199-point price.
		waitFor(() -> TapJoyService.getInstance().getCurrentPoints() == 199);
		a.findViewById(R.id.blue_button_frame).performClick();
		Intent request = next();
		assertEquals(MOON, request.getStringExtra("TapjoyPurchaseRequest"));
		openStore(request);
		waitFor(() -> Librarian.getLibrarian().findBookOnShelf(MOON) != null);
		assertEquals(ThankYouPurchaseActivity.class.getName(), next().getComponent().getClassName());
		waitForInstalled(MOON);
		// 199 points awarded, less the 199-point price, leaves 0.
		assertEquals(0, TapJoyService.getInstance().getCurrentPoints());
		waitFor(() -> {
			try {
				return ownedOnService(parent).contains(MOON);
			} catch (Exception e) {
				return false;
			}
		});
	}
}
