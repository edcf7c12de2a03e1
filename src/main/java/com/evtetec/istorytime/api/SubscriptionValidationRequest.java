/*
 * Sends a purchase receipt to the receipt-validation web service and returns the reply as a plain
 * ServerResponse. A JSONException while building the body is only logged, leaving the body
 * incomplete.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionValidationRequest extends AbstractRequest {

    private static final String TAG = "EvtetecSubscriptionValidationRequest";

	public SubscriptionValidationRequest(Context context, String receipt, boolean sandbox) {
		super();
		
		ctx = context;
		
		setUrl(ctx.getString(R.string.library_webservice_validate_receipt));
		
		postData = new JSONObject();
		
		try {
			postData.put("receipt", receipt);
			// The flag is sent as an integer, 1 for sandbox and 0 otherwise, not as a JSON
			// boolean.
			postData.put("sandbox", sandbox ? 1 : 0);
		} catch (JSONException ex) {
			Log.d(TAG, "Error creating subscription receipt data: " + ex);
		}
	}
	
	@Override
	public ServerResponse getResponse() {
		return new ServerResponse(getJsonResult());
	}

}
