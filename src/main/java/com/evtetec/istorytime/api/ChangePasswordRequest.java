/*
 * Builds a request that sends a parent's email with the old and new passwords to the
 * change-password endpoint and wraps the JSON reply in a plain ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to change the password of an existing Parent
 *
 */
public class ChangePasswordRequest extends AbstractRequest {

    private static final String TAG = "EvtetecChangePasswordRequest";

    public ChangePasswordRequest(Context c, String email,
            String gOldPassword, String gNewPassword) {

        ctx = c;
        setUrl(ctx.getString(R.string.library_webservice_change_password));
        postData = new JSONObject();
        // Unlike LoginRequest, both passwords go out as given, with no SHA1 hashing. A
        // JSONException is only logged, and the keys added before it stay in postData.
        try {
            postData.put("email", email);
            postData.put("new_password", gNewPassword);
            postData.put("old_password",gOldPassword);
        } catch (JSONException ex) {
            Log.d(TAG, "Error creating change password post data: " + ex);
        }
    }

    @Override
    public ServerResponse getResponse() {
        return new ServerResponse(getJsonResult());
    }
}
