package com.evtetec.istorytime.book.data;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;

import org.json.JSONObject;

public class BookTransition {

	String type;
	double speed;
	
	/**
	 * speed falls back to 0 when missing or unreadable. type is empty when absent. A null object,
	 * a header without a transition, leaves type null and speed 0.
	 */
	public BookTransition(JSONObject trans) {
		if (trans != null) {
			type = trans.optString("type");
			speed = JsonContentHandler.safeOptDouble(trans, "speed", 0);
		}
	}

	public double getSpeed() {
		return speed;
	}

	public String getType() {
		return type;
	}
}
