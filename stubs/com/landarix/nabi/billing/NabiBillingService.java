// Stand-in for the tablet's store billing: a parent's purchase with money, or a child's with the
// coins of the tablet's account; no store app, no account, no network. It knows the coin prices of
// the subscriptions below and answers every purchase unpaid; only a test's own call to setPaid(true)
// makes it answer paid, with a receipt.
package com.landarix.nabi.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NabiBillingService {
	private static final Map<String, Double> SUBSCRIPTION_COINS = new HashMap<String, Double>();
	static {
		SUBSCRIPTION_COINS.put("com.evtetec.sub.month", 499.0);
		SUBSCRIPTION_COINS.put("com.evtetec.sub.halfyear", 2399.0);
		SUBSCRIPTION_COINS.put("com.evtetec.sub.year", 3999.0);
	}

	private static boolean paid = false;

	private NabiBillingService() {
	}

	/** A test's own call: true makes purchases answer paid, false (the default) unpaid. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** The store's coin prices of those subscriptions that it sells. */
	public static Map<String, Double> getCoinPrices(List<String> skus) {
		Map<String, Double> coins = new HashMap<String, Double>();
		for (String sku : skus) {
			if (SUBSCRIPTION_COINS.containsKey(sku)) {
				coins.put(sku, SUBSCRIPTION_COINS.get(sku));
			}
		}
		return coins;
	}

	/** Buys the item with money, or with coins; gives the purchase's receipt, or null when it is not paid. */
	public static synchronized String buy(String sku, boolean useCoins) {
		if (!paid) {
			return null;
		}
		return (useCoins ? "coins." : "money.") + sku + "." + System.currentTimeMillis();
	}
}
