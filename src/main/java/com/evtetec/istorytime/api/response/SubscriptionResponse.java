/*
 * Parses a "subscriptions" array into SubscriptionItem objects on top of the base message and
 * code.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.SubscriptionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionResponse extends ServerResponse {
	List<SubscriptionItem> subscriptions = new ArrayList<SubscriptionItem>();

	public SubscriptionResponse(JSONObject response) {
		super(response);

		JSONArray subs = response.optJSONArray("subscriptions");
		if (subs != null) {
			for (int i = 0; i < subs.length(); i++) {
				// Elements that are not JSON objects are skipped, so the list can be shorter than
				// the array. A missing array leaves it empty.
				JSONObject subJson = subs.optJSONObject(i);
				if (subJson != null) {
					SubscriptionItem sub = new SubscriptionItem(subJson);
					subscriptions.add(sub);
				}
			}
		}
	}

	public List<SubscriptionItem> getSubscriptions() {
		return subscriptions;
	}

}
