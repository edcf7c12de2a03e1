/*
 * Tests how UserManager decides subscription validity from records stored on the device and the
 * time of its last validation. Records go in directly through updateSubscription, never through a
 * purchase. Within a day of a validation, only the stored expiry counts. Once the private
 * validationTime is backdated past a day, a recheck runs in the background, and the test waits for
 * it to drop or correct the record.
 */
package com.evtetec.istorytime.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

import com.evtetec.istorytime.api.model.SubscriptionItem;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.service.UserManager;

public class ValidityTest extends SubscriptionTest {
	private static final long DAY_MS = 24 * 3600 * 1000L;

	private static SubscriptionItem item(String sku, long seconds) throws Exception {
		return new SubscriptionItem(new JSONObject().put("subscription_identifier", sku).put("duration", seconds));
	}

	/** A record written on the device alone (as a restore or an old copy would), never paid here. */
	private static void saveUnpaid(String tx, long purchasedMsAgo) throws Exception {
		// The month sku lasts 30 days (2,592,000 seconds), so a purchase 31 days back lies a day
		// past it and one 29 days back lies a day short of it.
		UserManager.getUserManager().updateSubscription(new Subscription(item("com.evtetec.sub.month", 30 * 24 * 3600),
				tx, System.currentTimeMillis() - purchasedMsAgo, "token." + tx));
	}

	private static void aDayPasses() throws Exception {
		Field validated = UserManager.class.getDeclaredField("validationTime");
		validated.setAccessible(true);
		// Backdating by one day plus a second puts the last validation just beyond a full day,
		// which makes isSubscriptionValidated false.
		validated.setLong(UserManager.getUserManager(), System.currentTimeMillis() - DAY_MS - 1000);
	}

	@Test
	public void withinADayOfAValidationTheStoredExpiryAloneDecidesAndAnExpiredRecordIsRemoved() throws Exception {
		UserManager users = UserManager.getUserManager();
		users.setSubscriptionValidated();
		saveUnpaid("GPA.expired", 31 * DAY_MS);
		assertFalse(users.hasValidSubscription());
		assertNull(users.getCurrentSubscription());

		saveUnpaid("GPA.current", 29 * DAY_MS);
		assertTrue(users.hasValidSubscription());
		// The pause and a wait on an already true condition give any background recheck time to
		// run before checking that the record survived.
		Thread.sleep(500);
		waitFor(() -> true);
		assertNotNull("no recheck within the day", users.getCurrentSubscription());
	}

	@Test
	public void onceADayTheServiceRechecksRemovingWhatItDoesNotHoldAndCorrectingWhatItDoes() throws Exception {
		UserManager users = UserManager.getUserManager();
		saveUnpaid("GPA.unknown", DAY_MS);
		assertTrue("the record counts until the service answers", users.hasValidSubscription());
		waitFor(() -> users.getCurrentSubscription() == null);

		Subscription paid = paidSubscription();
		recordedWithTheService(paid.getTransactionId());
		// the device's record names another subscription than the service holds for the transaction
		users.updateSubscription(new Subscription(item("com.evtetec.sub.year", 365 * 24 * 3600), paid.getTransactionId(),
				paid.getPurchaseDate() * 1000, paid.getReceipt()));
		aDayPasses();
		assertFalse(users.isSubscriptionValidated());
		assertTrue(users.hasValidSubscription());
		waitFor(() -> users.isSubscriptionValidated());
		Subscription checked = users.getCurrentSubscription();
		assertEquals("com.evtetec.sub.month", checked.getIdentifier());
		assertEquals(paid.getExpirationDate(), checked.getExpirationDate());
	}
}
