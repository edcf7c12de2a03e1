package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.SubscriptionPage;

import org.json.JSONObject;

public class SubscriptionPageResponse extends ServerResponse {

	private SubscriptionPage page;

	public SubscriptionPageResponse(JSONObject response) {
		super(response);

		// The page is built even when payload is missing; it then receives null.
		page = new SubscriptionPage(response.optJSONObject("payload"));
	}

	public SubscriptionPage getPage() {
		return page;
	}
}
