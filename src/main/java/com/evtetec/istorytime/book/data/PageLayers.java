/*
 * Sorts a page's layer groups into background and text layers by the group name's prefix, ignoring
 * case, and builds a PageBackground or PageText for each object in the group.
 */
package com.evtetec.istorytime.book.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageLayers {

	List<PageBackground> bkgdLayers;
	List<PageText> textLayers;

	public PageLayers(JSONArray obj) {
		if (obj != null) {
			for (int i = 0; i < obj.length(); ++i) {
				JSONObject sub = obj.optJSONObject(i);
				if (sub != null) {
					String type = sub.optString("name");
					if (type != null) {
						// A name such as "Background 1" matches, and each matching group makes a
						// new list, so a later background group replaces an earlier one's objects.
						if (type.toLowerCase().startsWith("background")) {
							JSONArray subObj = sub.optJSONArray("objects");
							if (subObj != null) {
								bkgdLayers = new ArrayList<PageBackground>();
								for (int j = 0; j < subObj.length(); ++j) {
									bkgdLayers.add(new PageBackground(subObj.optJSONObject(j)));
								}
							}
						} else if (type.toLowerCase().startsWith("text")) {
							JSONArray subObj = sub.optJSONArray("objects");
							if (subObj != null) {
								textLayers = new ArrayList<PageText>();
								for (int j = 0; j < subObj.length(); ++j) {
									textLayers.add(new PageText(subObj.optJSONObject(j)));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Null, not empty, when the page had no text group with an objects array.
	 */
	public List<PageText> getTextLayers() {
		return textLayers;
	}

	public List<PageBackground> getBkgdLayers() {
		return bkgdLayers;
	}
	
	

}
