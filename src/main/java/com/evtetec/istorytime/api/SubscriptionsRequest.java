/*
 * Requests the subscription list from its endpoint, setting only the context and URL, and turns
 * the JSON result into a SubscriptionResponse when getResponse is called.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.SubscriptionResponse;

public class SubscriptionsRequest extends AbstractRequest {

    private static final String TAG = "EvtetecSubscriptionRequest";

    public SubscriptionsRequest(Context context) {
        super();
		
		ctx = context;
		
		setUrl(ctx.getString(R.string.library_webservice_subscriptions));
	}
	
	@Override
	public SubscriptionResponse getResponse() {
		return new SubscriptionResponse(getJsonResult());
	}

}
