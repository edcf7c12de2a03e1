/*
 * Parses a login reply, building a Parent from its "user" object on top of the base message and
 * code.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.database.model.Parent;

import org.json.JSONObject;

public class LoginResponse extends ServerResponse {

	private Parent user;

	public LoginResponse(JSONObject response) {
		super(response);

		user = new Parent(response.optJSONObject("user"));
	}

	public Parent getParent() {
		return user;
	}

}
