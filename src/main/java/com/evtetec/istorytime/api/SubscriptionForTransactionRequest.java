/*
 * Asks the web service which subscription belongs to a given store transaction, and parses the
 * reply as a SubscriptionItemResponse. The identifier is passed in postUrlData; this constructor
 * sets no JSON body.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.SubscriptionItemResponse;

public class SubscriptionForTransactionRequest extends AbstractRequest {

    private static final String TAG = "EvtetecSubscriptionForTransactionRequest";

    public SubscriptionForTransactionRequest(Context context, String transactionIdentifier) {
        super();

        ctx = context;

        setUrl(ctx.getString(R.string.library_webservice_subscription_for_transaction));

        postUrlData.put("transaction_identifier", transactionIdentifier);
    }

    @Override
    public SubscriptionItemResponse getResponse() {
        return new SubscriptionItemResponse(getJsonResult());
    }

}
