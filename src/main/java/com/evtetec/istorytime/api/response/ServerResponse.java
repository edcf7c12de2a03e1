/*
 * Base reply type: reads "message" and "code" from the server JSON and keeps the raw object.
 * Success is decided only by the message text.
 */
package com.evtetec.istorytime.api.response;

import org.json.JSONObject;

public class ServerResponse {

	/**
	 * The static block gives this shared instance the message "success", so isSuccess returns
	 * true. Its code stays -1 and it holds no JSON.
	 */
	public static final ServerResponse successResponse = new ServerResponse();

	static {
		successResponse.setMessage("success");
	}

	private static final String MESSAGE = "message";
	private static final String SUCCESS = "success";
	protected int code = -1;
	protected String message;
	private JSONObject jsonResponse;

	public ServerResponse() {

	}

	public ServerResponse(JSONObject obj) {
		message = obj.optString(MESSAGE);
		// Falls back to -1 when "code" is absent or cannot be read as an int.
		code = obj.optInt("code", -1);
		jsonResponse = obj;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getJSONResponse() {
		return jsonResponse;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Uses a case-sensitive comparison, and the numeric code plays no part.
	 */
	public boolean isSuccess() {
		return message != null && message.equals(SUCCESS);
	}

	public int getCode() {
		return code;
	}

}
