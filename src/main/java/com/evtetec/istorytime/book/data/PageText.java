/*
 * A page layer that carries text, font sizes, line heights, alignment, colors and per-word
 * highlight timings. The constructor rewrites the text for display and turns the color and timing
 * strings into ints. The scale, opacity and fade speed overrides report an unspecified value as
 * null, not 1.0.
 */
package com.evtetec.istorytime.book.data;

import android.graphics.Color;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PageText extends PageLayer {

	String text;
	String fontFamily;
	Double ipadFontSize = null;
	Double iphoneFontSize = null;
	Integer ipadLineHeight;
	Integer iphoneLineHeight;
	String align;
	Integer textColor = null;
	Integer highlightColor = null;
	List<Integer> highlightTimings = new ArrayList<Integer>();
	
	public PageText(JSONObject obj) {
		super(obj);
		text = obj.optString("text");

		if (text != null) {
			// Trims each line and joins the lines with <br/>, e.g. "Once \n  upon" becomes
			// "Once<br/>upon"; the builder reserves five extra characters per line for the tag.
			String[] textLines = text.split("\n");
			StringBuilder sb = new StringBuilder(text.length() + (5*textLines.length));
			for (int i = 0; i < textLines.length; ++i) {
				if (i != 0) {
					sb.append("<br/>");
				}
				sb.append(textLines[i].trim());
			}
			text = sb.toString();
		}

		// Missing sizes and line heights become -1, not null.
		ipadFontSize = JsonContentHandler.safeOptDouble(obj, "ipad_font_size", -1);
		iphoneFontSize = JsonContentHandler.safeOptDouble(obj, "iphone_font_size", -1);
		ipadLineHeight = JsonContentHandler.safeOptInt(obj, "ipad_line_height", -1);
		iphoneLineHeight = JsonContentHandler.safeOptInt(obj, "iphone_line_height", -1);
		// An anchor shorter than two characters clears the anchor point PageLayer set, so
		// getAnchorPoint returns null.
		if (anchor == null || anchor.length() < 2) {
			anchorPoint = null;
		}
		fontFamily = obj.optString("font_family");
		align = obj.optString("align");
		String textColorStr = obj.optString("text_color");
		if (textColorStr != null) {
			// A color is three comma-separated integers, e.g. "255, 0, 0" gives opaque red. Any
			// other count of parts leaves the color null, and a part that isn't an integer throws
			// NumberFormatException out of the constructor.
			String[] split = textColorStr.split(",");
			if (split.length == 3) {
				textColor = Color.rgb(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), Integer.parseInt(split[2].trim()));
			}
		}
		String highlightTimingString = obj.optString("highlight_timings");
		if (highlightTimingString != null) {
			String[] split = highlightTimingString.split(",");
			for (String time : split) {
				try {
					// Timings are given in seconds and stored in milliseconds, e.g. "0.5, 1.25"
					// gives 500 and 1250; entries that fail to parse are skipped.
					double timing = Double.parseDouble(time.trim());
					timing *= 1000;
					highlightTimings.add(Integer.valueOf((int)timing));
				} catch (Exception e) {}
			}
		}
		String hColorStr = obj.optString("highlight_color");
		if (hColorStr != null) {
			String[] split = hColorStr.split(",");
			if (split.length == 3) {
				highlightColor = Color.rgb(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), Integer.parseInt(split[2].trim()));
			}
		}
	}

	public String getAlign() {
		return align;
	}

	public String getText() {
		return text;
	}

	protected Integer getIpadLineHeight() {
		return ipadLineHeight;
	}

	protected Integer getIphoneLineHeight() {
		return iphoneLineHeight;
	}

	protected Double getIphoneFontSize() {
		return iphoneFontSize;
	}

	public Double getIpadFontSize() {
		return ipadFontSize;
	}

	protected Integer getTextColor() {
		return textColor;
	}
	
	public Integer getHighlightColor() {
		return highlightColor;
	}
	
	public void setHighlightColor(int color) {
		this.highlightColor = color;
	}
	
	public List<Integer> getHighlightTimings() {
		return highlightTimings;
	}

	@Override
	public Float getScale() {
		//scale of -1 means "not specified"
		return scale < 0 ? null : Float.valueOf(scale);
	}


	@Override
	public Float getOpacity() {
		return opacity < 0 ? null : Float.valueOf(opacity);
	}


	@Override
	public Float getFadeSpeed() {
		return fadeSpeed < 0 ? null : Float.valueOf(fadeSpeed);
	}
	

}
