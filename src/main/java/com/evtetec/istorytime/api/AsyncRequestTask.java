/*
 * Runs one AbstractRequest off the main thread and hands the result to an optional ApiListener.
 * doInBackground executes only the first request passed and returns its parsed response when the
 * status is HTTP 200. For any other status it builds an error response from the body text, and for
 * an exception from the exception's class and message. onPostExecute then calls onSuccess only
 * when the response message equals "success", and calls onFailure otherwise.
 */
package com.evtetec.istorytime.api;

import android.os.AsyncTask;

import com.evtetec.istorytime.api.response.ServerResponse;

import java.net.HttpURLConnection;

public class AsyncRequestTask extends AsyncTask<AbstractRequest, Void, ServerResponse> {

	/**
	 * Null when the no-arg constructor is used; onPostExecute then drops the result.
	 */
	ApiListener listener;
	private static final String TAG = "AsyncRequestTask";
	
	public AsyncRequestTask() {
		listener = null;
	}
	
	public AsyncRequestTask(ApiListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	protected void onPostExecute(ServerResponse response) {
		if (listener != null) {
			// A 200 response whose message is not "success" still goes to onFailure, as does a
			// null response.
			if (response != null && response.getMessage() != null
					&& response.getMessage().equals("success")) {
				listener.onSuccess(response);
			} else {
				listener.onFailure(response);
			}
		}
	}	
	
	
	
	@Override
	protected ServerResponse doInBackground(AbstractRequest... data) {

		String error = null;
		if (data != null && data.length > 0) {
			try {
				int code = data[0].execute();
				if(code == HttpURLConnection.HTTP_OK) {
					return data[0].getResponse();
				}
				else {
					error = data[0].getStringResult();
				}
			} catch (Exception e) {
				error = e.getClass().getName() + " " + e.getMessage();
			}
		}
		
		// Reached with a null error when no request was passed.
		return AbstractRequest.getErrorResponse(error);
	}
}
