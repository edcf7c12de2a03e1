package com.evtetec.istorytime.subscriptions;

import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.evtetec.istorytime.AppTest;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.activity.StoreActivity;
import com.evtetec.istorytime.activity.SubscriptionActivity;
import com.evtetec.istorytime.api.SubscriptionForTransactionRequest;
import com.evtetec.istorytime.api.model.SubscriptionItem;

/**
 * The stand-in web service runs, billing answers unpaid, the parental gate is passed and a new
 * account is signed in.
 */
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public abstract class SubscriptionTest extends AppTest {

	@Before
	public void signedInAtTheStore() throws Exception {
		server.StoryServer.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastActivityPause", System.currentTimeMillis())
				.putBoolean("storeUnlocked", true).commit();
		signIn();
	}

	/** Opens the subscription offer and waits until its buttons show the priced offers. */
	SubscriptionActivity openOffer() throws InterruptedException {
		SubscriptionActivity offer = Robolectric.setupActivity(SubscriptionActivity.class);
		waitFor(() -> ((TextView) offer.findViewById(R.id.topButtonText)).length() > 0);
		return offer;
	}

	/** Taps an offer and opens the store with the request the tap made; gives the store. */
	StoreActivity subscribe(int buttonFrame) throws InterruptedException {
		openOffer().findViewById(buttonFrame).performClick();
		return Robolectric.buildActivity(StoreActivity.class, next()).setup().get();
	}

	/** Waits until the service holds the transaction; gives the subscription it holds for it. */
	static SubscriptionItem recordedWithTheService(String transactionId) throws InterruptedException {
		SubscriptionForTransactionRequest record = new SubscriptionForTransactionRequest(RuntimeEnvironment.getApplication(), transactionId);
		waitFor(() -> {
			try {
				record.execute();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return record.getResponse().isSuccess();
		});
		return record.getResponse().getSubscription();
	}
}
