// Stand-in for the Play store's in-app billing service: no store app, no account, no network.
// It knows the prices of the items below, answers every purchase unpaid (response 3, billing
// unavailable) and so holds no purchases to restore or consume. Only a test's own call to
// setPaid(true) makes it answer purchases as paid; reset() makes it unpaid again with no purchases.
// Purchases are kept outside the app (in this class), as the store keeps them for the account.
package com.android.vending.billing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> PRICES = new HashMap<String, String>();
	static {
		PRICES.put("com.evtetec.moonpicnic", "$1.99");
		PRICES.put("com.evtetec.rainyday", "$2.99");
		PRICES.put("com.evtetec.sc.smurfette", "$0.99");
		PRICES.put("com.evtetec.sub.month", "$4.99");
		PRICES.put("com.evtetec.sub.halfyear", "$23.99");
		PRICES.put("com.evtetec.sub.year", "$39.99");
	}

	private static boolean paid = false;
	// sku -> purchase data (JSON), of the items bought and not consumed
	private static final Map<String, String> purchases = new LinkedHashMap<String, String>();

	private final String packageName;

	public InAppBillingService(Context context) {
		packageName = context.getPackageName();
	}

	/** A test's own call: true makes purchases answer paid, false (the default) unpaid. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** A test's own call: unpaid again, and no purchases. */
	public static synchronized void reset() {
		paid = false;
		purchases.clear();
	}

	/** The store's prices of those skus that it sells. */
	public Map<String, String> getSkuPrices(List<String> skus) {
		Map<String, String> prices = new HashMap<String, String>();
		for (String sku : skus) {
			if (PRICES.containsKey(sku)) {
				prices.put(sku, PRICES.get(sku));
			}
		}
		return prices;
	}

	/** Buys the item; returns the response code, and on RESULT_OK the item is owned. */
	public int buy(String sku, String itemType) {
		synchronized (InAppBillingService.class) {
			if (!paid) {
				return RESULT_BILLING_UNAVAILABLE;
			}
			if (!PRICES.containsKey(sku)) {
				return RESULT_ITEM_UNAVAILABLE;
			}
			if (purchases.containsKey(sku)) {
				return RESULT_ITEM_ALREADY_OWNED;
			}
			long now = System.currentTimeMillis();
			try {
				purchases.put(sku, new JSONObject().put("orderId", "GPA." + now).put("packageName", packageName)
						.put("productId", sku).put("itemType", itemType).put("purchaseTime", now)
						.put("purchaseState", 0).put("purchaseToken", "token." + sku + "." + now).toString());
			} catch (JSONException e) {
				return RESULT_ITEM_UNAVAILABLE;
			}
			return RESULT_OK;
		}
	}

	/** The purchase data (JSON) of the owned items of that type. */
	public List<String> getPurchases(String itemType) {
		List<String> owned = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String data : purchases.values()) {
				try {
					if (new JSONObject(data).getString("itemType").equals(itemType)) {
						owned.add(data);
					}
				} catch (JSONException e) {
				}
			}
		}
		return owned;
	}

	public int consume(String sku) {
		synchronized (InAppBillingService.class) {
			return purchases.remove(sku) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
		}
	}
}
