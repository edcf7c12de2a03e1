/*
 * Builds a request that sends only the parent's email to the forgot-password endpoint, whose URL
 * comes from a string resource, and reads the reply as a plain ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for a forgotten password of an existing Parent
 *
 */
public class ForgotPasswordRequest extends AbstractRequest {

    private static final String TAG = "EvtetecForgotPasswordRequest";

    public ForgotPasswordRequest(Context c, String email) {
        
        ctx = c;
        setUrl(ctx.getString(R.string.library_webservice_forgot_password));
        
        postData = new JSONObject();
        try {
            // If email is null the key is left out, because JSONObject.put with a null value
            // removes the mapping.
            postData.put("email", email);
        } catch (JSONException ex) {
            Log.d(TAG, "Error creating login post data: " + ex);
        }
    } 
    
    @Override
    public ServerResponse getResponse() {
        return new ServerResponse(getJsonResult());
    }
}
