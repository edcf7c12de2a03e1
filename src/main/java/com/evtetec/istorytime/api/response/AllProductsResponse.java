/*
 * Parses a product-list reply into the inherited Product list plus a list of owned identifier
 * strings. A second constructor builds a new reply from an earlier one's message and code, using
 * fresh lists.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllProductsResponse extends ProductResponse {
	// We add arrays that are unique to products lists
	List<String> ownedIdentifiers = new ArrayList<String>();

	/**
	 * Only the message and code come from lastResponse, not its JSON. A null list argument keeps
	 * the empty default list instead of storing null.
	 */
	public AllProductsResponse(AllProductsResponse lastResponse, List<Product> products, List<String> ownedIdentifiers) {
		super();
		this.message = lastResponse.getMessage();
		this.code = lastResponse.getCode();
		if (ownedIdentifiers != null) {
			this.ownedIdentifiers = ownedIdentifiers;
		}
		if (products != null) {
			this.products = products;
		}
	}

	public AllProductsResponse(JSONObject response) {
		super(response);

		try {
			// A missing "ownedIdentifiers" key leaves the list empty. If getString throws, the
			// catch ends the loop and keeps the identifiers already added.
			JSONArray ownedIdentifiersJson = response.optJSONArray("ownedIdentifiers");
			if (ownedIdentifiersJson != null) {
				for (int i = 0; i < ownedIdentifiersJson.length(); i++) {
					ownedIdentifiers.add(ownedIdentifiersJson.getString(i));
				}
			}

		}
		catch (JSONException e) {

		}
	}

	public List<String> getOwnedIdentifiers() {
		return ownedIdentifiers;
	}

}
