/*
 * Parses a promo-code reply into the product identifiers the code applies to, on top of the base
 * message and code.
 */
package com.evtetec.istorytime.api.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoCodeResponse extends ServerResponse {

	List<String> applicableProductIds;

	public PromoCodeResponse(JSONObject obj) {
		super(obj);

		JSONArray idArray = obj.optJSONArray("applicable_product_identifiers");
		// The list is created before the null check. getApplicableProductIds therefore returns an
		// empty list, not null, when the key is absent.
		applicableProductIds = new ArrayList<String>();
		if (idArray != null) {
			for (int i = 0; i < idArray.length(); i++) {

				String id = idArray.optString(i);
				if (id != null) {
					applicableProductIds.add(id);
				}
			}
		}
	}

	public List<String> getApplicableProductIds() {
		return applicableProductIds;
	}

}
