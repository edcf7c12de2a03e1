/*
 * Records a store purchase for revenue sharing. It fills postUrlData rather than a JSON body, with
 * the SKU, receipt, purchase date and method, the distributor id, the device model, the OS release
 * and, when someone is logged in, the parent's uuid. The parent is read from the UserManager
 * singleton when the request is built. The reply is a plain ServerResponse.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.api.model.PurchaseMethod;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.UserManager;

public class RecordRevShareRequest extends AbstractRequest {

  private static final String TAG = "EvtetecRecordRevShareRequest";

  public RecordRevShareRequest(Context c,
      String sku,
      String receipt,
      String purchaseDate,
      PurchaseMethod purchaseMethod) {

    ctx = c;
    setUrl(ctx.getString(R.string.library_webservice_record_rev_share));

    Log.v(TAG, "Rev Share: " + sku
        + " " + ZKApplication.DISTRIBUTOR_ID
        + " " + receipt);

    // With no logged-in parent, parent_uuid is left out rather than sent empty, unlike the
    // points-purchase request.
    Parent parent = UserManager.getUserManager().getLoggedInParent();
    if (parent != null) {
      postUrlData.put("parent_uuid", parent.getUuid());
    }
    // Manufacturer and model are joined with a space, and the OS gets an "Android OS " prefix, so
    // release 9 is sent as "Android OS 9".
    postUrlData.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
    postUrlData.put("operating_system", "Android OS " + Build.VERSION.RELEASE);
    postUrlData.put("purchase_date", purchaseDate);
    postUrlData.put("receipt", receipt);
    // purchaseMethod must be non-null; the name of its enum constant is sent as the value.
    postUrlData.put("purchase_method", purchaseMethod.name());
    postUrlData.put("sku", sku);
    postUrlData.put("distributor_id", ZKApplication.DISTRIBUTOR_ID);
  }
  
  @Override
  public ServerResponse getResponse() {
      return new ServerResponse(getJsonResult());
  }
}
