/*
 * Records a subscription purchase by filling postUrlData from a Subscription. It sends the
 * transaction and subscription identifiers, the receipt, the purchase date, a derived expiration
 * date and, when given, the original transaction identifier. The reply is read as a plain
 * ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Subscription;

public class RecordSubscriptionTransactionRequest extends AbstractRequest {

    private static final String TAG = "EvtetecRecordSubscriptionRequest";

    public RecordSubscriptionTransactionRequest(Context c, Subscription subscription, String original_transaction_identifier) {
    	ctx = c;
        setUrl(ctx.getString(R.string.library_webservice_record_subscription_transaction));
        
        Log.v(TAG, "here "
        		+ original_transaction_identifier
        		+ " " + subscription.getPurchaseDate()
        		+ " " + subscription.getIdentifier()
        		+ " " + subscription.getReceipt());
        postUrlData.put("transaction_identifier", subscription.getTransactionId());
        // A null original identifier leaves this field out rather than sending it empty.
        if (original_transaction_identifier != null) {
            postUrlData.put("original_transaction_identifier", original_transaction_identifier);
        }
        postUrlData.put("subscription_identifier", subscription.getIdentifier());
        // The stored long is sent as a decimal string.
        postUrlData.put("purchase_date", new Long(subscription.getPurchaseDate()).toString());
        // Expiration is the purchase date plus the duration in the same units; for example, 1000
        // plus 500 is sent as "1500". No unit conversion happens here.
        postUrlData.put("expiration_date", new Long(subscription.getPurchaseDate() + subscription.getDuration()).toString());
        postUrlData.put("receipt", subscription.getReceipt());
        
    } 
    
    @Override
    public ServerResponse getResponse() {
        return new ServerResponse(getJsonResult());
    }

}
