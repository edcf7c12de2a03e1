/*
 * Callback pair through which asynchronous API requests report a server response on success or
 * failure.
 */
package com.evtetec.istorytime.api;

import com.evtetec.istorytime.api.response.ServerResponse;

public interface ApiListener {
	public void onSuccess(ServerResponse success);
	public void onFailure(ServerResponse failure);
}
