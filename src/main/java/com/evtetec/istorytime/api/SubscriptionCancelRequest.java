/*
 * Builds a request to the subscription-cancel web service and wraps its reply in a plain
 * ServerResponse. The constructor sets the context, the URL and a JSON body holding the caller's
 * cancel reasons. getResponse is called afterwards to read the result.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCancelRequest extends AbstractRequest {
    private static final String TAG = "EvtetecSubscriptionValidationRequest";

	public SubscriptionCancelRequest(Context context, List<Integer> feedbackKeys) {
		super();
		
		ctx = context;
		
		setUrl(ctx.getString(R.string.library_webservice_cancel_subscription));
		
		postData = new JSONObject();
		
		try {
            JSONArray cancelReasons = new JSONArray();

            // Keys are copied in list order, so an empty list sends "reasons": [].
            for (int i = 0; i < feedbackKeys.size(); i++) {
                cancelReasons.put(feedbackKeys.get(i));
            }

			postData.put("reasons", cancelReasons);
		} catch (JSONException ex) {
			// The failure is only logged, and the request keeps a body without "reasons".
			Log.d(TAG, "Error creating subscription cancel data: " + ex);
		}
	}
	
	@Override
	public ServerResponse getResponse() {
		return new ServerResponse(getJsonResult());
	}

}
