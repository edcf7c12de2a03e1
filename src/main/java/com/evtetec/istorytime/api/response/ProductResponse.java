/*
 * Base class for product-list replies: reads the "products" array into Product objects. The
 * no-argument constructor starts with an empty list for subclasses to replace.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductResponse extends ServerResponse {
	List<Product> products = new ArrayList<Product>();

	public ProductResponse() {

	}


	public ProductResponse(JSONObject response) {
		super(response);
		// Any exception while building a Product ends the loop silently. The list then keeps only
		// the products before the failing element.
		try {
			JSONArray productArray = response.optJSONArray("products");
			if (productArray != null) {
				for (int i = 0; i < productArray.length(); i++) {
					Product p = new Product(productArray.getJSONObject(i));
					products.add(p);
				}
			}
		} catch (Exception e) {
			// Silent exception
		}

	}

	public List<Product> getProducts() {
		return products;
	}

}
