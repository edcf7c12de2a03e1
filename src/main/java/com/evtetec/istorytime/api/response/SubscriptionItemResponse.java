/*
 * Parses a reply carrying one subscription. getSubscription returns null when "subscription" is
 * missing or is not an object.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.SubscriptionItem;

import org.json.JSONObject;

public class SubscriptionItemResponse extends ServerResponse {
	SubscriptionItem subscription = null;

	public SubscriptionItemResponse(JSONObject response) {
		super(response);
		JSONObject sub = response.optJSONObject("subscription");
		if (sub != null) {
			subscription = new SubscriptionItem(sub);
		}
	}

	public SubscriptionItem getSubscription() {
		return subscription;
	}
}
