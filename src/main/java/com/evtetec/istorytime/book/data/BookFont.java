/*
 * Parses the book-wide text settings from a JSON object into defaults that BookDataManager uses
 * whenever a page text leaves a value unset. Font size and line height try the plain key first and
 * then the ipad_ key. Positions and containers are read once per EvtetecResolution and stored both
 * as raw strings and as parsed points keyed by resolution. With a null object only the field
 * initialisers apply, so colors, opacity and fade speed stay 0 and anchorPoint stays null.
 */
package com.evtetec.istorytime.book.data;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;
import com.evtetec.istorytime.utils.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds information about the font of the book, such as color,
 * size, and position. Used for getting the configuration of the text.
 */
public class BookFont {
	
	/**
	 * These initial values apply only when the JSON is null. Otherwise missing keys give 25 for
	 * the ipad size but 20 for the iphone size, and 30 and 25 for the line heights.
	 */
	double ipadFontSize = 25;
	double iphoneFontSize = 25;
	String iphonePosition;
	String ipadPosition;
	
	/**
	 * The string and point maps are filled together, so each stored position string has its parsed
	 * point under the same resolution.
	 */
	Map<EvtetecResolution, String> strPositions = new HashMap<EvtetecResolution, String>();
	Map<EvtetecResolution, Point> pointPositions = new HashMap<EvtetecResolution, Point>();
	
	Map<EvtetecResolution, String> containerStrPositions = new HashMap<EvtetecResolution, String>();
	Map<EvtetecResolution, Point> containerPointPositions = new HashMap<EvtetecResolution, Point>();
	
	String anchor;
	PointF anchorPoint;
	int ipadLineHeight = 30;
	int iphoneLineHeight = 25;
	String fontFamily;
	String align;
	double opacity;
	double fadeSpeed;
	int textColor;
	int highlightColor;
	
	public BookFont(JSONObject rawData) {
		if(rawData != null) {
			// Fall back to "ipad_font_size" when "font_size" is missing
			this.ipadFontSize = JsonContentHandler.safeOptDouble(rawData, "font_size", -1.0);
			// A negative value, which includes the -1 default for a missing key, moves the lookup
			// on to "ipad_font_size".
			if(this.ipadFontSize < 0) {
				this.ipadFontSize = JsonContentHandler.safeOptDouble(rawData, "ipad_font_size", 25);
			}
			
			this.iphoneFontSize = JsonContentHandler.safeOptDouble(rawData, "iphone_font_size", 20);
			
			iphonePosition = rawData.optString("iphone_position");
			ipadPosition = rawData.optString("ipad_position");
			for(EvtetecResolution res : EvtetecResolution.values()) {
				String stredPos = rawData.optString(res.getPositionString());
				String containerPos = rawData.optString(res.getContainerString());
				
				// optString returns an empty string rather than null for a missing key, so every
				// resolution gets an entry here, and an empty position parses to (0, 0).
				if(stredPos != null) {
					this.strPositions.put(res, stredPos);
					this.pointPositions.put(res, BookDataManager.getPointCoordinates(stredPos));
				}
				
				// Containers need a non-empty string, so a resolution without one gets no entry
				// and getContainerPoint returns null for it.
				if (containerPos != null && containerPos.length() != 0) {
					this.containerStrPositions.put(res, containerPos);
					this.containerPointPositions.put(res, BookDataManager.getPointCoordinates(containerPos));
				}
			}
			
			anchor = rawData.optString("anchor");
			if (anchor == null) {
				anchorPoint = UIUtils.LOWER_LEFT_ANCHOR;
			}
			else {
				anchorPoint = BookDataManager.getPointFCoordinates(anchor);
			}
			Log.d("EvtetecFFFFFFFFF", "Book Font anchor = " + anchor + " point: " + anchorPoint);
			// Fall back to "ipad_line_height" when "line_height" is missing
			this.ipadLineHeight = JsonContentHandler.safeOptInt(rawData, "line_height", -1);
			if(this.ipadLineHeight < 0) {
				this.ipadLineHeight = JsonContentHandler.safeOptInt(rawData, "ipad_line_height", 30);
			}
			
			this.iphoneLineHeight = JsonContentHandler.safeOptInt(rawData, "iphone_line_height", 25);
			this.fontFamily = rawData.optString("font_family");
			this.align = rawData.optString("align");
			// Defaults when the keys are missing: fully opaque, and a fade speed of 0.1.
			this.opacity = rawData.optDouble("opacity", 1.0);
			this.fadeSpeed = rawData.optDouble("fade_speed", 0.1);
			
			String textColor = rawData.optString("text_color");
			if(textColor != null) {
				String[] components = textColor.split(",");
				// Expects "r, g, b" integers: "255, 128, 0" becomes Color.rgb(255, 128, 0); any
				// other number of parts leaves the color at 0.
				if(components.length == 3) { // ignore if not properly formatted
					this.textColor = Color.rgb(Integer.parseInt(components[0].trim()), 
							Integer.parseInt(components[1].trim()), Integer.parseInt(components[2].trim()));
				}
			}
			String highlightColor = rawData.optString("highlight_color");
			if(highlightColor != null) {
				String[] components = highlightColor.split(",");
				if(components.length == 3) { // ignore if not properly formatted
					this.highlightColor = Color.rgb(Integer.parseInt(components[0].trim()), 
							Integer.parseInt(components[1].trim()), Integer.parseInt(components[2].trim()));
				}
			}
			
		}
	}
	
	public double getIpadFontSize() {
		return ipadFontSize;
	}


	public double getIphoneFontSize() {
		return iphoneFontSize;
	}


	public String getIphonePosition() {
		return iphonePosition;
	}

	/**
	 * Get the position of the text.
	 * 
	 * @param evtetecRes the current resolution
	 * @return The position stored for this resolution, or null if there
	 * is none
	 */
	public Point getTextPosition(EvtetecResolution evtetecRes) {
		return pointPositions.get(evtetecRes);
	}


	public String getIpadPosition() {
		return ipadPosition;
	}


	public Point getContainerPoint(EvtetecResolution evtetecRes) {
		return containerPointPositions.get(evtetecRes);
	}
	
	/**
	 * Picks the best resolution for the application context held by Settings and looks up its
	 * container, so it can return null like the overload above.
	 */
	public Point getContainerPoint() {
		EvtetecResolution evtetecRes = UIUtils.getBestEvtetecResolution(Settings.get().getApplicationContext());
		return getContainerPoint(evtetecRes);
	}
	
	public String getAnchor() {
		return anchor;
	}
	public PointF getAnchorPoint() {
		return anchorPoint;
	}
	public void setAnchorPoint(PointF anchor) {
		anchorPoint = anchor;
	}
	
	public int getIpadLineHeight() {
		return ipadLineHeight;
	}

	public int getIphoneLineHeight() {
		return iphoneLineHeight;
	}


	public String getFontFamily() {
		return fontFamily;
	}


	public String getAlign() {
		return align;
	}


	public int getTextColor() {
		return textColor;
	}


	public int getHighlightColor() {
		return highlightColor;
	}


	public double getOpacity() {
		return opacity;
	}


	public double getFadeSpeed() {
		return fadeSpeed;
	}
}
