/*
 * Builds the registration request for a new parent. It sends the email, a SHA1-hashed password, a
 * fixed OS value, and the name and uuid from the Parent model, plus an is_nabi flag when asked.
 * The reply is parsed into a CreateUserResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.CreateUserResponse;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.utils.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to create a new registered Parent 
 * 
 */
public class CreateUserRequest extends AbstractRequest {
    
    private static final String TAG = "EvtetecCreateUserRequest";
    
    public CreateUserRequest(Context c, Parent gUser, String gPassword, boolean gNabi) {
        
        ctx = c;
        
        setUrl(ctx.getString(R.string.library_webservice_create_user));
        
        postData = new JSONObject();
        try {
            postData.put("email", gUser.getEmail());
            // The password is hashed the same way as in LoginRequest before it is put in the body.
            String hashedPassword = SHA1.hash(gPassword);
            // is_nabi is added only when the flag is true; otherwise the key is absent rather than
            // "0".
            if (gNabi) {
              Log.d(TAG, "Setting nabi on Create User");
              postData.put("is_nabi", "1");
            }
            postData.put("password", hashedPassword);
            postData.put("OS", "Android");
            postData.put("name", gUser.getName());
            postData.put("uuid", gUser.getUuid());
        } catch (JSONException ex) {
            // A JSONException stops filling at that key, and the request is still built with the
            // fields added so far.
            Log.d(TAG, "Error creating login post data: " + ex);
        }
    } 
    
    @Override
    public CreateUserResponse getResponse() {
        return new CreateUserResponse(getJsonResult());
    } 
}
