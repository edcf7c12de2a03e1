/*
 * Builds the book-wide settings from the header JSON object: version strings, the preview page
 * limit, feature flags, a layout anchor, the font and the page transition. All values are read
 * once in the constructor and then only returned by the getters.
 */
package com.evtetec.istorytime.book.data;

import android.graphics.PointF;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;
import com.evtetec.istorytime.ui.UIUtils;

import org.json.JSONObject;

public class BookHeader {

	String version;
	String readerVersion;
	int maxPreviewPages;
	boolean iphoneAssetsAreWide;
	boolean supportsAutoplay;
	boolean supportsReadtome;
	boolean supportsReadtomyself;
	BookFont font;
	BookTransition transition;
	String anchor;
	/**
	 * Starts at the lower-left anchor, and the constructor then overwrites it from the anchor
	 * string.
	 */
	PointF layoutAnchor = UIUtils.LOWER_LEFT_ANCHOR;

	public BookHeader(JSONObject headerJson) {
		version = headerJson.optString("version");
		readerVersion = headerJson.optString("readerVersion");
		anchor = headerJson.optString("anchor");
		if (anchor == null) {
			layoutAnchor = UIUtils.LOWER_LEFT_ANCHOR;
		} else {
			layoutAnchor = BookDataManager.getPointFCoordinates(anchor);
		}
		// Falls back to 0 when the key is missing or can't be read as an int.
		maxPreviewPages = JsonContentHandler.safeOptInt(headerJson, "max_preview_pages", 0);
		// Each flag is false when its key is absent, because optBoolean defaults to false.
		iphoneAssetsAreWide = headerJson.optBoolean("iphone_assets_are_wide");
		supportsAutoplay = headerJson.optBoolean("supports_autoplay");
		supportsReadtome = headerJson.optBoolean("supports_readtome");
		supportsReadtomyself = headerJson.optBoolean("supports_readtomyself");
		font = new BookFont(headerJson.optJSONObject("font"));
		// A header without a transition object still gets a BookTransition, with a null type and
		// zero speed.
		transition = new BookTransition(headerJson.optJSONObject("transition"));
	}

	public BookFont getBookFont() {
		return font;
	}

	public String getVersion() {
		return version;
	}

	public String getReaderVersion() {
		return readerVersion;
	}

	public int getMaxPreviewPages() {
		return maxPreviewPages;
	}

	public boolean isIphoneAssetsAreWide() {
		return iphoneAssetsAreWide;
	}

	public boolean isSupportsAutoplay() {
		return supportsAutoplay;
	}

	public boolean isSupportsReadtome() {
		return supportsReadtome;
	}

	public boolean isSupportsReadtomyself() {
		return supportsReadtomyself;
	}

	public BookFont getFont() {
		return font;
	}

	public BookTransition getTransition() {
		return transition;
	}

	public PointF getLayoutAnchor() {
		return layoutAnchor;
	}
}
