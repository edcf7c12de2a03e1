package com.evtetec.istorytime.utils.iab;

import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's connection to the store's in-app billing service: prices, purchases, owned items and
 * consumption. Calls answer at once; the caller chooses the thread its listeners run on.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String[] RESPONSE_TEXT = {"OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	InAppBillingService mService;

	public IabHelper(Context ctx) {
		mService = new InAppBillingService(ctx);
	}

	public static IabResult result(int response) {
		String text = response >= 0 && response < RESPONSE_TEXT.length ? RESPONSE_TEXT[response] : "Unknown";
		return new IabResult(response, text + " (response: " + response + ")");
	}

	/** The store's localized prices, by sku, of the skus it sells. */
	public Map<String, String> querySkuPrices(List<String> skus) {
		return mService.getSkuPrices(skus);
	}

	public IabResult purchase(String sku, String itemType) {
		return result(mService.buy(sku, itemType));
	}

	public List<Purchase> queryPurchases(String itemType) {
		List<Purchase> owned = new ArrayList<Purchase>();
		for (String data : mService.getPurchases(itemType)) {
			try {
				owned.add(new Purchase(itemType, data));
			} catch (JSONException e) {
				// purchase data the app cannot read is left out
			}
		}
		return owned;
	}

	/** The owned purchase of that sku, or null. */
	public Purchase getPurchase(String sku, String itemType) {
		for (Purchase p : queryPurchases(itemType)) {
			if (p.getSku().equals(sku)) {
				return p;
			}
		}
		return null;
	}

	public IabResult consume(Purchase purchase) {
		return result(mService.consume(purchase.getSku()));
	}

	public void dispose() {
		mService = null;
	}
}
