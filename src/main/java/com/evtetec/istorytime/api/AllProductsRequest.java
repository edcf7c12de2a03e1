/*
 * Collects every product under a parent uuid by requesting pages of PAGE_SIZE through
 * PaginatedAllProductsRequest and adding each page to products. The synchronous path loops with
 * retries. The asynchronous path chains PageRequestListener callbacks, each starting the next
 * page. In both, a page shorter than PAGE_SIZE ends the fetch.
 */
package com.evtetec.istorytime.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.response.AllProductsResponse;
import com.evtetec.istorytime.api.response.ServerResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AllProductsRequest extends AbstractRequest {

	public static final String TAG = "EvtetecAllProductsRequest";
	public static final int PAGE_SIZE = 25;

	Context c;
	String parent_uuid;

	/**
	 * Offset of the next page to request.
	 */
	int currentIndex = 0;
	List<Product> products = new ArrayList<Product>();
	AllProductsResponse lastResponse;
	ApiListener listener;

	protected AllProductsRequest() {
		super();
	}

	public AllProductsRequest(Context c, String parent_uuid) {
		super();
		this.c = c;
		this.parent_uuid = parent_uuid;
	}

	@Override public void executeAsync(ApiListener listener) {
		this.listener = listener;
		Log.v(TAG, "Starting asynchronous request");
		currentIndex = 0;
		Log.v(TAG, "Fetching next page at index " + currentIndex);
		PageRequestListener nextRequest = new PageRequestListener();
		PaginatedAllProductsRequest req = new PaginatedAllProductsRequest(c, parent_uuid, currentIndex, PAGE_SIZE);
		req.executeAsync(nextRequest);
	}

	@Override
	public int execute() throws IOException {
		int total;
		int failures = 0;
		Log.v(TAG, "Starting synchronous request");
		// Continues while the last page was full or the last attempt failed; e.g. 60 products
		// arrive as pages of 25, 25 and 10, and the short page ends the loop.
		do {
			total = 0;
			try {
				Log.v(TAG, "Fetching next page at index " + currentIndex);
				PaginatedAllProductsRequest req = new PaginatedAllProductsRequest(c, parent_uuid,
						currentIndex, PAGE_SIZE);
				int status = req.execute();
				if (status >= 200 && status < 300) {
					failures = 0;
					lastResponse = req.getResponse();
					List<Product> results = lastResponse.getProducts();
					Log.v(TAG, "Got " + results.size() + " results");
					products.addAll(results);
					total = results.size();
					currentIndex += total;
				} else {
					Log.v(TAG, "got error code: " + status);
					failures++;
					// A success resets the counter, so only the fourth failure in a row returns
					// that status.
					if (failures > 3) {
						return status;
					}
				}
			} catch (IOException ioe) {
				Log.v(TAG, "got io exception: " + ioe.getMessage());
				failures++;
				if (failures > 3) {
					throw ioe;
				}
			}
		} while (total == PAGE_SIZE || failures > 0);
		Log.v(TAG, "Completed with " + products.size() + " items");
		// Code of the last successful page's response.
		return lastResponse.getCode();
	}

	@Override
	public AllProductsResponse getResponse() {
		if (lastResponse != null) {
			// Combines the last page's response with the full accumulated product list.
			return new AllProductsResponse(lastResponse, products, null);
		} else {
			return null;
		}
	}

	/**
	 * The async path has no retry: the first failed page goes straight to the caller's listener.
	 */
	private class PageRequestListener implements ApiListener {
		@Override
		public void onFailure(ServerResponse failure) {
			Log.v(TAG, "Failed async: " + failure.getCode() + ": " + failure.getMessage());
			listener.onFailure(failure);
		}

		@Override
		public void onSuccess(ServerResponse success) {
			AllProductsResponse apr = (AllProductsResponse) success;
			
			products.addAll(apr.getProducts());
			Log.v(TAG, "Got " + apr.getProducts().size() + " results");
			// A full page means more may follow, so 50 products end with an extra request that
			// returns an empty page.
			if (apr.getProducts().size() == PAGE_SIZE) {
				currentIndex += PAGE_SIZE;
				Log.v(TAG, "Fetching next page at index " + currentIndex);
				PaginatedAllProductsRequest req = new PaginatedAllProductsRequest(c, parent_uuid, currentIndex, PAGE_SIZE);
				// Reuses this listener, so the chain goes on until a short page or a failure.
				req.executeAsync(this);
			} else {
				Log.v(TAG, "Completed with " + products.size() + " items");
				listener.onSuccess(new AllProductsResponse(apr, products, null));
			}
		}
	}
}
