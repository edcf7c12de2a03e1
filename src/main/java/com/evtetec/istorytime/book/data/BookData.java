package com.evtetec.istorytime.book.data;

import android.util.Log;

import com.evtetec.istorytime.service.BookFileManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is designed to parse the full JSON of a book file into useful
 * not JSON-specific classes that represent the structure of the book.
 */
public class BookData {
	
	List<BookPage> pages = new ArrayList<BookPage>();
	
	BookMenu menu;
	BookHeader header;
	
	/**
	 * Parses the header, the menu and the pages. In preview mode only
	 * the header's maximum number of preview pages is read, if set.
	 */
	public BookData(JSONObject rawData, BookFileManager fileMgr, boolean isPreview) {
		// optJSONObject gives null for a missing key, and that null is passed to BookHeader and
		// BookMenu as is.
		header = new BookHeader(rawData.optJSONObject("header"));

		menu = new BookMenu(rawData.optJSONObject("menu"));

		JSONArray pagesJson = rawData.optJSONArray("pages");
		
		if (pagesJson != null) {
			Log.v("EvtetecBookData", "Parsing pagesJson " + pagesJson.length());
			for(int i = 0; i < pagesJson.length(); ++i) {
				// A maximum of 0 or less means no limit. With a maximum of 3, preview keeps only
				// pages 0 to 2.
				if(isPreview && header.getMaxPreviewPages() > 0  && i >= header.getMaxPreviewPages())
					break;
				// Entries that are not objects reach BookPage as null.
				BookPage page = new BookPage(pagesJson.optJSONObject(i), fileMgr, isPreview, header);
				pages.add(page);
			}
		}
	}
	
	public List<BookPage> getPages() {
		return pages;
	}
	
	public BookMenu getMenu() {
		return menu;
	}
	
	public BookHeader getHeader() {
		return header;
	}
}
