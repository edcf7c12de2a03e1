package com.evtetec.istorytime.api.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoCodeResponse extends ServerResponse {

	List<String> applicableProductIds;

	public PromoCodeResponse(JSONObject obj) {
		super(obj);

		JSONArray testArray = obj.optJSONArray("applicable_product_identifiers");
		// Always non-null: with no applicable_product_identifiers array the list is empty.
		applicableProductIds = new ArrayList<String>();
		if (testArray != null) {
			for (int i = 0; i < testArray.length(); i++) {

				String id = testArray.optString(i);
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
