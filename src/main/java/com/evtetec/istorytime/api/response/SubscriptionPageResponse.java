package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.SubscriptionPage;

import org.json.JSONObject;

public class SubscriptionPageResponse extends ServerResponse {

	private SubscriptionPage page;

	public SubscriptionPageResponse(JSONObject response) {
		super(response);

		// A reply without a payload, such as an error, has no page.
		JSONObject payload = response.optJSONObject("payload");
		page = payload != null ? new SubscriptionPage(payload) : null;
	}

	public SubscriptionPage getPage() {
		return page;
	}
}
