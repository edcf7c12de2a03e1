package com.evtetec.istorytime.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landarix.nabi.billing.NabiBillingService;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.ParentProductsRequest;
import com.evtetec.istorytime.api.SubscriptionForTransactionRequest;
import com.evtetec.istorytime.api.SubscriptionValidationRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.model.PurchaseMethod;
import com.evtetec.istorytime.api.model.SubscriptionItem;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.api.response.SubscriptionItemResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.utils.Settings;
import com.evtetec.istorytime.utils.iab.IabHelper;
import com.evtetec.istorytime.utils.iab.IabResult;
import com.evtetec.istorytime.utils.iab.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Buys books and subscriptions through the store's billing service, loads the store's prices,
 * restores what the store says is owned and re-validates the saved subscription. A book or a
 * subscription is granted only on the store's paid answer. Every listener is answered on the UI
 * thread.
 */
public class EvtetecPurchasingManager {

	private static final String TAG = "EvtetecPurchasingManager";

	private static EvtetecPurchasingManager _theManager = null;

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private IabHelper helper = null;
	private boolean recheckingSubscription = false;

	public interface OnPurchaseCompleteListener {
		public void onPurchaseComplete(IabResult result, boolean isSubscription, String sku, String receipt, PurchaseMethod method);
	}

	public interface OnQueryPurchasesCompleteListener {
		public void onQueryPurchasesComplete(IabResult result, List<Product> p, Subscription sub);
	}

	public interface OnStorePricesLoadedListener {
		public void onPricesLoaded(IabResult result);
	}

	public static synchronized EvtetecPurchasingManager getManager() {
		if (_theManager == null) {
			_theManager = new EvtetecPurchasingManager();
		}
		return _theManager;
	}

	/**
	 * True when the app is built for Amazon's store, false for Google Play.
	 */
	public boolean isUsingAmazon() {
		return ZKApplication.isAmazonBranded();
	}

	private synchronized IabHelper getHelper() {
		if (helper == null) {
			helper = new IabHelper(Settings.get().getApplicationContext());
		}
		return helper;
	}

	private PurchaseMethod storeMethod() {
		return isUsingAmazon() ? PurchaseMethod.PURCHASE_AMAZON : PurchaseMethod.PURCHASE_GOOGLE;
	}

	/**
	 * Sets the store's price on each product and subscription it sells, and marks those available;
	 * on the branded tablet, also the tablet's store's coin price of each subscription. The rest
	 * keep their prices. The listener is always called, once.
	 */
	public void requestStorePrices(List<String> productSkus, List<String> subscriptionSkus, final OnStorePricesLoadedListener listener) {
		List<String> skus = new ArrayList<String>(productSkus);
		skus.addAll(subscriptionSkus);
		Map<String, String> prices = getHelper().querySkuPrices(skus);
		Librarian lib = Librarian.getLibrarian();
		for (String sku : prices.keySet()) {
			Product p = lib.findStoreProduct(sku);
			if (p != null) {
				p.setLocalizedPrice(prices.get(sku));
				p.setAvailableInStore(true);
			}
			SubscriptionItem item = lib.findSubscriptionItem(sku);
			if (item != null) {
				item.setLocalizedPrice(prices.get(sku));
				item.setAvailableInStore(true);
			}
		}
		if (ZKApplication.isFuhuBranded()) {
			Map<String, Double> coins = NabiBillingService.getCoinPrices(subscriptionSkus);
			for (String sku : coins.keySet()) {
				SubscriptionItem item = lib.findSubscriptionItem(sku);
				if (item != null) {
					item.setPriceInFuhuCoins(coins.get(sku));
				}
			}
		}
		Log.v(TAG, prices.size() + " of " + skus.size() + " store prices loaded");
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPricesLoaded(IabHelper.result(IabHelper.BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	/**
	 * Buys one book. Only when the store answers paid is the book shelved and downloaded.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseCompleteListener listener) {
		IabResult result = getHelper().purchase(sku, IabHelper.ITEM_TYPE_INAPP);
		String receipt = null;
		if (result.isSuccess()) {
			receipt = getHelper().getPurchase(sku, IabHelper.ITEM_TYPE_INAPP).getToken();
			Product p = Librarian.getLibrarian().findStoreProduct(sku);
			if (p != null) {
				Librarian.getLibrarian().completeBookPurchase(p);
			}
		}
		answer(listener, result, false, sku, receipt, storeMethod());
	}

	/**
	 * Buys a subscription. Only when the store answers paid is it saved and sent to the server.
	 */
	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, OnPurchaseCompleteListener listener) {
		IabResult result = getHelper().purchase(sku, IabHelper.ITEM_TYPE_SUBS);
		String receipt = null;
		if (result.isSuccess()) {
			Purchase purchase = getHelper().getPurchase(sku, IabHelper.ITEM_TYPE_SUBS);
			receipt = purchase.getToken();
			SubscriptionItem item = Librarian.getLibrarian().findSubscriptionItem(sku);
			if (item != null) {
				Librarian.getLibrarian().completeSubscriptionPurchase(item, purchase.getOrderId(), purchase.getPurchaseTime(), receipt);
			}
		}
		answer(listener, result, true, sku, receipt, storeMethod());
	}

	/**
	 * Buys one book through the branded tablet's store, with the child's coins when useCoins is set.
	 * Only when the store answers paid is the book shelved and downloaded.
	 */
	public void launchFuhuPurchaseFlow(Activity activity, String sku, boolean useCoins, OnPurchaseCompleteListener listener) {
		String receipt = NabiBillingService.buy(sku, useCoins);
		if (receipt != null) {
			Product p = Librarian.getLibrarian().findStoreProduct(sku);
			if (p != null) {
				Librarian.getLibrarian().completeBookPurchase(p);
			}
		}
		answer(listener, fuhuResult(receipt), false, sku, receipt, PurchaseMethod.PURCHASE_FUHU);
	}

	/**
	 * Buys a subscription through the branded tablet's store. Only when the store answers paid is it
	 * saved and sent to the server; the receipt is its transaction.
	 */
	public void launchFuhuSubscriptionPurchaseFlow(Activity activity, String sku, boolean useCoins, OnPurchaseCompleteListener listener) {
		String receipt = NabiBillingService.buy(sku, useCoins);
		if (receipt != null) {
			SubscriptionItem item = Librarian.getLibrarian().findSubscriptionItem(sku);
			if (item != null) {
				Librarian.getLibrarian().completeSubscriptionPurchase(item, receipt, System.currentTimeMillis(), receipt);
			}
		}
		answer(listener, fuhuResult(receipt), true, sku, receipt, PurchaseMethod.PURCHASE_FUHU);
	}

	/** The tablet's store gives a receipt only for a paid purchase. */
	private static IabResult fuhuResult(String receipt) {
		return IabHelper.result(receipt != null ? IabHelper.BILLING_RESPONSE_RESULT_OK : IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
	}

	private void answer(final OnPurchaseCompleteListener listener, final IabResult result, final boolean isSubscription,
			final String sku, final String receipt, final PurchaseMethod method) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseComplete(result, isSubscription, sku, receipt, method);
			}
		});
	}

	/**
	 * Uses up an owned item so that it can be bought again.
	 */
	public void launchConsumeFlow(Activity activity, String sku, final IabHelper.OnConsumeFinishedListener listener) {
		final Purchase purchase = getHelper().getPurchase(sku, IabHelper.ITEM_TYPE_INAPP);
		final IabResult result = purchase == null ? IabHelper.result(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED)
				: getHelper().consume(purchase);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Shelves and downloads every store book that the store says is owned, and saves an owned
	 * subscription.
	 */
	public void launchRestoreFlow(final OnQueryPurchasesCompleteListener listener) {
		Librarian lib = Librarian.getLibrarian();
		final List<Product> restored = new ArrayList<Product>();
		for (Purchase purchase : getHelper().queryPurchases(IabHelper.ITEM_TYPE_INAPP)) {
			Product p = lib.findStoreProduct(purchase.getSku());
			if (p != null) {
				lib.completeBookPurchase(p);
				restored.add(p);
			}
		}
		Subscription sub = null;
		for (Purchase purchase : getHelper().queryPurchases(IabHelper.ITEM_TYPE_SUBS)) {
			SubscriptionItem item = lib.findSubscriptionItem(purchase.getSku());
			if (item != null) {
				sub = new Subscription(item, purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getToken());
				UserManager.getUserManager().updateSubscription(sub);
				UserManager.getUserManager().setSubscriptionValidated();
			}
		}
		final Subscription restoredSub = sub;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesComplete(IabHelper.result(IabHelper.BILLING_RESPONSE_RESULT_OK), restored, restoredSub);
			}
		});
	}

	/**
	 * Asks the server for the parent's books; the listener gets a ProductResponse.
	 */
	public void syncPurchases(Context ctx, String parentUuid, ApiListener listener) {
		new ParentProductsRequest(ctx, parentUuid).executeAsync(listener);
	}

	/**
	 * Validates the saved subscription's receipt with the server, then asks which subscription the
	 * server holds for its transaction; a saved record of another subscription is replaced by that
	 * one. A receipt or transaction the server refuses removes the saved subscription; an
	 * unreachable server leaves it for the next check.
	 */
	public synchronized void reCheckSubscription() {
		final Subscription sub = UserManager.getUserManager().getCurrentSubscription();
		if (sub == null || recheckingSubscription) {
			return;
		}
		recheckingSubscription = true;
		final Context ctx = Settings.get().getApplicationContext();
		final ApiListener forTransaction = new ApiListener() {
			@Override
			public void onSuccess(ServerResponse success) {
				recheckingSubscription = false;
				SubscriptionItem item = ((SubscriptionItemResponse) success).getSubscription();
				if (item != null) {
					UserManager.getUserManager().updateSubscription(new Subscription(item, sub.getTransactionId(), sub.getPurchaseDate() * 1000, sub.getReceipt()));
				}
				UserManager.getUserManager().setSubscriptionValidated();
			}

			@Override
			public void onFailure(ServerResponse failure) {
				recheckingSubscription = false;
				Log.v(TAG, "Subscription not validated: " + failure.getMessage());
				if (failure.getCode() != -1) {
					UserManager.getUserManager().deleteSubscription();
				}
			}
		};
		new SubscriptionValidationRequest(ctx, sub.getReceipt(), false).executeAsync(new ApiListener() {
			@Override
			public void onSuccess(ServerResponse success) {
				new SubscriptionForTransactionRequest(ctx, sub.getTransactionId()).executeAsync(forTransaction);
			}

			@Override
			public void onFailure(ServerResponse failure) {
				forTransaction.onFailure(failure);
			}
		});
	}

	/**
	 * Releases the billing connection; the next request opens a new one.
	 */
	public synchronized void destroyBillingProvider(String tag) {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}

	/**
	 * The billing flows here answer without an activity result, so none belongs to them.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
