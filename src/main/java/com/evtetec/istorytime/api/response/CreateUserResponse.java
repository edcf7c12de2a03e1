/*
 * Parses a sign-up reply, building a Parent from its "user" object on top of the base message and
 * code.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.database.model.Parent;

import org.json.JSONObject;

public class CreateUserResponse extends ServerResponse {
	Parent user;
	public CreateUserResponse(JSONObject obj) {
		super(obj);
		user = new Parent(obj.optJSONObject("user"));
	}
	public Parent getParent() {
		return user;
	}
}
