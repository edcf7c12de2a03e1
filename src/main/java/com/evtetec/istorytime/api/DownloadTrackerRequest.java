/*
 * Builds a request that reports a product download for a parent to the download-tracker endpoint.
 * It sends the product identifier, the parent's uuid and whether the download came from a
 * subscription, and reads the reply as a plain ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Parent;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTrackerRequest extends AbstractRequest {

    private static final String TAG = "EvtetecDownloadTrackerRequest";

    public DownloadTrackerRequest(Context c, String identifier, Parent parent, boolean fromSubscription) {
        
        ctx = c;
        
        setUrl(ctx.getString(R.string.library_webservice_download_tracker));
        
        postData = new JSONObject();
        try {
            // The boolean is sent as the string "1" or "0", not as a JSON boolean.
            postData.put("from_subscription", (fromSubscription ? "1" : "0"));
            postData.put("product_identifier", identifier);
            // parent must be non-null, since getUuid is called on it without a check.
            postData.put("parent_uuid", parent.getUuid());
        } catch (JSONException ex) {
            Log.d(TAG, "Error creating download tracker data: " + ex);
        }
    }
    
    @Override
    public ServerResponse getResponse() {
        return new ServerResponse(getJsonResult());
    }

}
