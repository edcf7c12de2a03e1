/*
 * Wraps a push payload: builds a PushNotification from the nested "evtetec" object and copies its
 * message into the response message.
 */
package com.evtetec.istorytime.api.response;

import com.evtetec.istorytime.api.model.PushNotification;

import org.json.JSONObject;

public class PushNotificationResponse extends ServerResponse {
	
	PushNotification pushData;
	
	/**
	 * Without a super(obj) call, code stays -1 and getJSONResponse returns null. With no "evtetec"
	 * object, both push data and message stay null.
	 */
	public PushNotificationResponse(JSONObject response) {
		JSONObject evtetecObj = response.optJSONObject("evtetec");
		if (evtetecObj != null) {
			pushData = new PushNotification(evtetecObj);
		}
		
		if (pushData != null) {
			message = pushData.message;
		}
	}
	
	public PushNotification getPushNotification() {
		return pushData;
	}

}
