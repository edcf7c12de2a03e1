/*
 * Holds one subscription offer from the subscriptions page JSON: display texts, store identifier,
 * sort order, image and duration. The price and store availability fields are not read from the
 * JSON. They stay null, 0 or false until their setters are called.
 */
package com.evtetec.istorytime.api.model;

import org.json.JSONObject;

public class SubscriptionItem {

    boolean onSale;
    String topText;
    String bottomText;
    String identifier;
    int sortOrder;
    String imageUrl;
    long duration;
    String durationText;

    String localizedPrice;
    double fuhuCoins;
    String localizedFuhuCoinPrice;
    double fuhuPrice;
    boolean availableInStore;

    public SubscriptionItem(JSONObject json) {
        // Only exactly 1 counts as on sale, so 2 or a missing key gives false.
        onSale = json.optInt("on_sale", 0) == 1;
        // optString without a default gives "" for a missing key, so these texts are never null.
        topText = json.optString("top_text");
        bottomText = json.optString("bottom_text");
        identifier = json.optString("subscription_identifier");
        sortOrder = json.optInt("sort_order", 0);
        imageUrl = json.optString("image_url", "");
        // 0 when the key is absent.
        duration = json.optLong("duration", 0);
        durationText = json.optString("duration_text");
    }

    public boolean isOnSale() {
        return onSale;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getDuration() {
        return duration;
    }

    public String getDurationText() {
        return durationText;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public boolean isAvailableInStore() {
        return availableInStore;
    }

    public void setAvailableInStore(boolean availableInStore) {
        this.availableInStore = availableInStore;
    }

    public double getPriceInFuhuCoins() {
        return fuhuCoins;
    }

    public String getLocalizedFuhuCoinPrice() {
        return localizedFuhuCoinPrice;
    }

    public double getFuhuPrice() {
        return fuhuPrice;
    }

    public void setFuhuPrice(double fuhuPrice) {
        this.fuhuPrice = fuhuPrice;
    }

    public void setPriceInFuhuCoins(double priceInFuhuCoins) {
        this.fuhuCoins = priceInFuhuCoins;
        // The coin label drops any fraction, so 4.9 gives "4 coins" while fuhuCoins keeps 4.9.
        this.localizedFuhuCoinPrice = (int) priceInFuhuCoins + " coins";
    }
}
