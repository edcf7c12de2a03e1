/*
 * Builds a promo-code validation request. It always sends the code and adds the product identifier
 * and the user's uuid only when they are given. The reply is parsed into a PromoCodeResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.response.PromoCodeResponse;
import com.evtetec.istorytime.database.model.Parent;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeRequest extends AbstractRequest {

    private static final String TAG = "EvtetecPromoCodeRequest";

    public PromoCodeRequest(Context c, String code, Parent parent, String identifier) {
        
        ctx = c;
        
        setUrl(ctx.getString(R.string.library_webservice_promo_code_validation));
        
        postData = new JSONObject();
        try {
            postData.put("code", code);
            
            // A null identifier leaves product_identifier out instead of sending it empty.
            if(identifier != null) {
                postData.put("product_identifier", identifier);
            }
            
            // A null parent leaves user_uuid out, so the request carries only what the caller has.
            if(parent != null) {
                postData.put("user_uuid", parent.getUuid());
            }
            
        } catch (JSONException ex) {
            Log.d(TAG, "Error creating download tracker data: " + ex);
        }
    }
    
    @Override
    public PromoCodeResponse getResponse() {
        return new PromoCodeResponse(getJsonResult());
    }

}
