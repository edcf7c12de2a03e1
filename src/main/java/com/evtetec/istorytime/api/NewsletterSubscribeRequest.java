/*
 * Builds the JSON body from the list's key, the list id and the given address once, when the
 * request is made, then posts it on execute and wraps the service's JSON answer in a
 * ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes an e-mail address to the newsletter's mailing list (mc_list_id, with mc_api_key) at
 * the mailing-list service's own address, mc_api_url, not the web service's.
 */
public class NewsletterSubscribeRequest extends AbstractRequest {

    private static final String TAG = "EvtetecNewsletterSubscribeRequest";

    public NewsletterSubscribeRequest(Context c, String email) {

        ctx = c;

        postData = new JSONObject();
        try {
            postData.put("apikey", ctx.getString(R.string.mc_api_key));
            postData.put("id", ctx.getString(R.string.mc_list_id));
            postData.put("email_address", email);
        } catch (JSONException ex) {
            // A failed put is only logged, so the request is still built and sends whatever fields
            // were set before the failure.
            Log.d(TAG, "Error creating newsletter post data: " + ex);
        }
    }

    @Override
    public int execute() throws IOException {
        // The body is the JSON object turned into text at send time, posted with a JSON content
        // type.
        return executeInternal("POST", postData.toString(), "application/json", ctx.getString(R.string.mc_api_url), 5);
    }

    @Override
    public ServerResponse getResponse() {
        // Reads the result that execute left behind, so call it only after execute has returned.
        return new ServerResponse(getJsonResult());
    }
}
