/*
 * Parses the subscriptions page JSON into header texts and a list of SubscriptionItem objects. The
 * items are kept in a list sorted by sort order and also in a map keyed by store identifier, for
 * lookup by SKU. The raw JSON is saved as a string at construction, so toJSONString returns it
 * unchanged.
 */
package com.evtetec.istorytime.api.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionPage {

    String cachedJson;

    String topText;
    String middleText;
    String bottomText;

    List<SubscriptionItem> subscriptions;

    Map<String, SubscriptionItem> subMap;

    public SubscriptionPage(JSONObject json) {
        subscriptions = new ArrayList<>();
        subMap = new HashMap<>();
        // The snapshot is taken before parsing, so later changes to the JSONObject are not
        // reflected.
        cachedJson = json.toString();

        topText = json.optString("top_text");
        middleText = json.optString("middle_text");
        bottomText = json.optString("bottom_text");

        JSONArray subs = json.optJSONArray("subscriptions");

        if (subs != null) {
            for (int i = 0; i < subs.length(); i++) {
                JSONObject subJson = subs.optJSONObject(i);

                // Entries that are not JSON objects are skipped.
                if (subJson != null) {
                    SubscriptionItem sub = new SubscriptionItem(subJson);
                    
                    subscriptions.add(sub);

                    Log.d("EvtetecSubscriptionSetup", "SUBID=" + sub.getIdentifier());
                    
                    // A duplicate identifier replaces the earlier item in the map while the list
                    // keeps both. Items without an identifier are keyed by "".
                    subMap.put(sub.getIdentifier(), sub);
                }
            }

            // Sorts ascending by sort order. Collections.sort is stable, so items with equal
            // orders keep the server order; orders 2,1,1 become 1,1,2.
            Collections.sort(subscriptions, new Comparator<SubscriptionItem>() {
                @Override
                public int compare(SubscriptionItem lhs, SubscriptionItem rhs) {
                    return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
        }
    }

    public String toJSONString() {
        return cachedJson;
    }

    public String getTopText() {
        return topText;
    }

    public String getMiddleText() {
        return middleText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public List<SubscriptionItem> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Returns null for an unknown SKU.
     */
    public SubscriptionItem getSubscription(String sku) {
        return subMap.get(sku);
    }

}
