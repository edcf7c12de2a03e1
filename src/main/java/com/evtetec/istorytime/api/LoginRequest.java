/*
 * Builds the login request for an existing parent. It sends the email and the SHA1-hashed
 * password, plus is_nabi when the flag is set, and parses the reply into a LoginResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.LoginResponse;
import com.evtetec.istorytime.utils.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to login an existing Parent
 *
 */
public class LoginRequest extends AbstractRequest {

    private static final String TAG = "EvtetecLoginRequest";

    public LoginRequest(Context c, String email, String password, boolean nabi) {
        
        ctx = c;
        setUrl(ctx.getString(R.string.library_webservice_login_user));
        
        postData = new JSONObject();
        try {
            postData.put("email", email);
            // Hashed the same way as in CreateUserRequest, so both requests send the password in
            // one form.
            String hashedPassword = SHA1.hash(password);
            postData.put("password", hashedPassword);
            // When the flag is set, the email is also written to the debug log.
            if (nabi) {
              Log.d(TAG, "Setting nabi on Login User: " + email);
              postData.put("is_nabi", "1");
            }
        } catch (JSONException ex) {
            Log.d(TAG, "Error creating login post data: " + ex);
        }
    } 
    
    @Override
    public LoginResponse getResponse() {
        return new LoginResponse(getJsonResult());
    }
}
