/*
 * Reads the home icon name and the page jump strings from a menu JSON object; a missing page_jumps
 * array leaves an empty list.
 */
package com.evtetec.istorytime.book.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookMenu {

	String homeIcon;
	List<String> page_jumps;

	public BookMenu(JSONObject object) {
		homeIcon = object.optString("home_icon");
		JSONArray array = object.optJSONArray("page_jumps");
		page_jumps = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				String jump = array.optString(i);
				page_jumps.add(jump);
			}
		}
	}

}
