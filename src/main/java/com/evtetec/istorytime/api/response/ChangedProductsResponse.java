/*
 * Parses a changed-products reply into the inherited Product list plus a set of deleted product
 * ids. A second constructor builds a new reply from an earlier one's message and code, using fresh
 * collections.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.Product;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangedProductsResponse extends ProductResponse {
	// We add arrays that are unique to products lists
	Set<String> deletedProducts = new HashSet<String>();

	/**
	 * Only the message and code come from lastResponse, not its JSON. A null argument keeps the
	 * empty default collection instead of storing null.
	 */
	public ChangedProductsResponse(ChangedProductsResponse lastResponse,
			List<Product> products, Set<String> deletedProductIds) {
		super();
		this.message = lastResponse.getMessage();
		this.code = lastResponse.getCode();
		if (deletedProductIds != null) {
			this.deletedProducts = deletedProductIds;
		}
		if (products != null) {
			this.products = products;
		}
	}

	public ChangedProductsResponse(JSONObject response) {
		super(response);

		try {
			// A missing "deletedProducts" key leaves the set empty. If getString throws, the catch
			// ends the loop and keeps the ids already added.
			JSONArray deletedProductsJson = response.optJSONArray("deletedProducts");
			if (deletedProductsJson != null) {
				for (int i = 0; i < deletedProductsJson.length(); i++) {
					deletedProducts.add(deletedProductsJson.getString(i));
				}
			}

		}
		catch (JSONException e) {

		}
	}

	public Set<String> getDeletedProductIds() {
		return deletedProducts;
	}

}
