/*
 * Singleton that tracks the user's Tapjoy point balance and spends points to buy store books. The
 * constructor requests the current balance and registers for earned-point events. Balance
 * callbacks update currentPoints and currencyName and forward to an optional otherNotifier.
 * buyBook looks up the product, allows one purchase at a time through purchaseListener and spends
 * the product's point price. The spend callbacks report to that listener and clear the purchase
 * state.
 */
package com.evtetec.istorytime.service;

import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.utils.Settings;

public class TapJoyService implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoySpendPointsNotifier {
    /**
     * -1 means unknown: before the first balance reply, or after a failed refresh.
     */
    int currentPoints = -1;
    String currencyName = null;

    Product purchaseProduct;

    public interface TapjoyPurchaseListener {
        void onTapjoyPurchaseSuccess(Product product);
        void onTapjoyPurchaseFailed(String error);
    }
    /**
     * Non-null while a spend request is outstanding; buyBook treats it as the in-progress marker.
     */
    TapjoyPurchaseListener purchaseListener = null;
    TapjoyNotifier otherNotifier = null;

    private final static TapJoyService _theService = new TapJoyService();
    private static final String TAG = "EvtetecTapJoyService";

    public static TapJoyService getInstance() {
        return _theService;
    }

    private TapJoyService() {
        refreshPoints();
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
    }

    public void refreshPoints() {
        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    }

    public void setOtherNotifier(TapjoyNotifier other) {
        otherNotifier = other;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    /**
     * Synchronized with the spend callbacks, so checking and setting purchaseListener cannot
     * interleave with a response clearing it.
     */
    public synchronized void buyBook(String sku, TapjoyPurchaseListener listener) {
        purchaseProduct = Librarian.getLibrarian().findStoreProduct(sku);
        if (purchaseProduct == null) {
            listener.onTapjoyPurchaseFailed(Settings.get().getApplicationContext().getString(R.string.tapjoy_product_not_found));
            return;
        }
        if (purchaseListener != null) {
            listener.onTapjoyPurchaseFailed(Settings.get().getApplicationContext().getString(R.string.tapjoy_purchase_in_progress));
        } else {
            purchaseListener = listener;
            // The product's own point price is spent; the cached balance is not checked first.
            int points = purchaseProduct.getTapjoyPoints();
            Log.d(TAG, "About to spend " + points + " points on " + purchaseProduct.getTitle());
            TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(points, this);
        }
    }


    /**
     * From TapjoyNotifier
     */

    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        this.currencyName = currencyName;
        this.currentPoints = pointTotal;
        if (otherNotifier != null) {
            otherNotifier.getUpdatePoints(currencyName, pointTotal);
        }
    }

    @Override
    public void getUpdatePointsFailed(String error) {
        Log.d(TAG, "Tapjoy failed with error: " + error);
        currencyName = null;
        currentPoints = -1;
        if (otherNotifier != null) {
            otherNotifier.getUpdatePointsFailed(error);
        }
    }

    /**
     * TapjoyEarnedPointsNotifier
     */

    @Override
    public void earnedTapPoints(int amount) {
        // Adjusts the cached balance locally, without asking the server again.
        currentPoints += amount;
        Log.d(TAG, "You earned " + amount + " story points (" + currentPoints + ")");
        // TODO: if there's a UI, refresh the UI
    }


    /**
     * TapjoySpendPointsNotifier
     */

    @Override
    synchronized public void getSpendPointsResponse(String currencyName, int pointTotal) {
        // pointTotal is the balance that remains after spending, not the amount spent.
        currentPoints = pointTotal;
        Log.d(TAG, "You spent " + pointTotal + " story points (" + currentPoints + ")");
        purchaseListener.onTapjoyPurchaseSuccess(purchaseProduct);
        // Cleared after the callback so a new buyBook can start.
        purchaseListener = null;
        purchaseProduct = null;

    }

    @Override
    synchronized public void getSpendPointsResponseFailed(String error) {
        Log.d(TAG, "You failed to spend story points: " + error);
        purchaseListener.onTapjoyPurchaseFailed(error);
        purchaseListener = null;
        purchaseProduct = null;
    }


}
