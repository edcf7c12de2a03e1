/*
 * Requests the subscriptions page from its web service endpoint, setting only the context and URL
 * here, and parses the JSON result as a SubscriptionPageResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.SubscriptionPageResponse;

public class SubscriptionsPageRequest extends AbstractRequest {

    private static final String TAG = "EvtetecSubscriptionPageRequest";

    public SubscriptionsPageRequest(Context context) {
        super();

        ctx = context;

        setUrl(ctx.getString(R.string.library_webservice_subscriptions_page));
    }

    @Override
    public SubscriptionPageResponse getResponse() {
        return new SubscriptionPageResponse(getJsonResult());
    }

}
