package com.evtetec.istorytime.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought through the billing service, read from the purchase data that the service keeps.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getToken() {
		return mToken;
	}
}
