/*
 * Parses a reply listing the UUIDs the server accepted, so callers can test each UUID they sent
 * with isUuidSuccessful.
 */
package com.evtetec.istorytime.api.response;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookReadResponse extends ServerResponse {
	Set<String> successfulUuids = new HashSet<String>();

	public BookReadResponse(JSONObject obj) {
		super(obj);

		// A missing array leaves the set empty, so every lookup returns false. Repeated UUIDs
		// collapse into one entry.
		JSONArray uuids = obj.optJSONArray("successful_uuids");
		if (uuids != null) {
			for (int i = 0; i < uuids.length(); i++) {

				String uuid = uuids.optString(i);
				if (uuid != null) {
					successfulUuids.add(uuid);
				}
			}
		}
	}

	public boolean isUuidSuccessful(String uuid) {
		return successfulUuids.contains(uuid);
	}

}
