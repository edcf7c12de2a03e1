// Stand-in for the tablet's store billing: a parent's purchase with money, or a child's with the
// coins of the tablet's account; no store app, no account, no network. It answers every purchase
// unpaid; only a test's own call to setPaid(true) makes it answer paid, with a receipt.
package com.landarix.nabi.billing;

public final class NabiBillingService {
	private static boolean paid = false;

	private NabiBillingService() {
	}

	/** A test's own call: true makes purchases answer paid, false (the default) unpaid. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Buys the item with money, or with coins; gives the purchase's receipt, or null when it is not paid. */
	public static synchronized String buy(String sku, boolean useCoins) {
		if (!paid) {
			return null;
		}
		return (useCoins ? "coins." : "money.") + sku + "." + System.currentTimeMillis();
	}
}
