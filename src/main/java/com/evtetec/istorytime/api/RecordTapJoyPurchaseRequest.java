/*
 * Records a product bought with points. It sends the product id, the point count from the Product
 * and the parent's uuid to the matching endpoint through postUrlData, and the reply is a plain
 * ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Parent;

public class RecordTapJoyPurchaseRequest extends AbstractRequest {

    private static final String TAG = "EvtetecRecordTapJoyRequest";

    public RecordTapJoyPurchaseRequest(Context c, Product p, Parent parent) {
    	ctx = c;
        setUrl(ctx.getString(R.string.library_webservice_record_tapjoy_purchase));
        
        postUrlData.put("product_identifier", p.getId());
        
        // Without a parent an empty parent_uuid is still sent, so the field is always present.
        if(parent != null) { 
        	postUrlData.put("parent_uuid", parent.getUuid()); 
        }
        else {
        	postUrlData.put("parent_uuid", ""); 
        }
        // Points go out as a decimal string; for example, 150 becomes "150".
        postUrlData.put("points", Integer.toString(p.getTapjoyPoints())); 
    }
    
    @Override
    public ServerResponse getResponse() {
        return new ServerResponse(getJsonResult());
    }

}
