// Stand-in for the Facebook SDK: the Graph "me" request, answered on the main thread from the
// token's account, with no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * The SDK fetches the profile over the network, but here the answer is built from the token's
	 * own fields, and any field besides id, name and email is left out.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject me = new JSONObject();
				FacebookRequestError error = null;
				if (token == null) {
					error = new FacebookRequestError("An active access token must be used to query information about the current user.");
				} else {
					try {
						// Only the fields asked for are answered, as the Graph API does.
						for (String field : parameters.getString("fields", "id,name").split(",")) {
							if (field.equals("id")) {
								me.put("id", token.getUserId());
							} else if (field.equals("name")) {
								me.putOpt("name", token.name);
							} else if (field.equals("email")) {
								me.putOpt("email", token.email);
							}
						}
					} catch (JSONException e) {
						error = new FacebookRequestError(e.getMessage());
					}
				}
				callback.onCompleted(error == null ? me : null, new GraphResponse(error));
			}
		});
	}
}
