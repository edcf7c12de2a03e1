/*
 * Holds the settings every kind of page layer shares, parsed once from a layer JSON object: name,
 * type, anchor, per-device positions, scale, opacity and fade speed. Positions are kept both as
 * raw strings and as points converted by BookDataManager. Per-resolution positions sit in maps
 * keyed by EvtetecResolution. Subclasses run this constructor first and may then replace fields,
 * as PageText does with the anchor point.
 */
package com.evtetec.istorytime.book.data;

import android.graphics.Point;
import android.graphics.PointF;

import com.evtetec.istorytime.book.data.utils.JsonContentHandler;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;
import com.evtetec.istorytime.utils.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PageLayer {

	String name;
	String type;
	String anchor;
	String iphonePosition;
	String ipadPosition;
	/**
	 * Only resolutions whose key holds a non-empty string get an entry, so a missing entry means
	 * the layer gives no position for that resolution.
	 */
	Map<EvtetecResolution, String> strPositions = new HashMap<EvtetecResolution, String>();
	Map<EvtetecResolution, Point> pointPositions = new HashMap<EvtetecResolution, Point>();
	Map<EvtetecResolution, String> containerStrPositions = new HashMap<EvtetecResolution, String>();
	Map<EvtetecResolution, Point> containerPointPositions = new HashMap<EvtetecResolution, Point>();
	float scale;
	float opacity;
	float fadeSpeed;
	boolean isAbsolute;
	PointF anchorPoint;
	Point ipadPositionPoint;
	Point iphonePositionPoint;
	
	
	public PageLayer(JSONObject obj) {
		if (obj == null) {
			System.out.println("");
		}
		name = obj.optString("name");
		type = obj.optString("type");
		anchor = obj.optString("anchor");
		iphonePosition = obj.optString("iphone_position");
		ipadPosition = obj.optString("ipad_position");
		
		// The JSON keys come from each resolution's own position and container strings, so every
		// value of the enum is looked up here.
		for (EvtetecResolution res : EvtetecResolution.values()) {
			String pos = obj.optString(res.getPositionString());
			String cont = obj.optString(res.getContainerString());
			if (pos != null && pos.length() != 0) {
				strPositions.put(res, pos);
				pointPositions.put(res, BookDataManager.getPointCoordinates(pos));
			}
			if (cont != null && cont.length() != 0) {
				containerStrPositions.put(res, cont);
				containerPointPositions.put(res, BookDataManager.getPointCoordinates(cont));
			}
		}
		//default value of -1 for scale/opacity means treat as not specified
		//NOTE: it may actually be specified, as 0 is a valid value for these
		scale = (float)JsonContentHandler.safeOptDouble(obj, "scale", -1.0);
		opacity = (float)JsonContentHandler.safeOptDouble(obj, "opacity", -1.0);
		fadeSpeed = (float)JsonContentHandler.safeOptDouble(obj, "fade_speed", -1.0);
		isAbsolute = obj.optBoolean("is_absolute");
		if (anchor == null) {
			anchorPoint = UIUtils.LOWER_LEFT_ANCHOR;
		} else {
			anchorPoint = BookDataManager.getPointFCoordinates(anchor);
		}
		ipadPositionPoint = BookDataManager.getPointCoordinates(ipadPosition);
		iphonePositionPoint = BookDataManager.getPointCoordinates(iphonePosition);
	}


	public String getName() {
		return name;
	}


	public boolean isAbsolute() {
		return isAbsolute;
	}

	public String getIpadPosition() {
		return ipadPosition;
	}

	public String getIphonePosition() {
		return iphonePosition;
	}

	public Point getIpadPositionPoint() {
		return ipadPositionPoint;
	}

	public Point getIphonePositionPoint() {
		return iphonePositionPoint;
	}
	
	/**
	 * Returns the parsed point for the given resolution, or defaultPoint when the map holds no
	 * point for it.
	 */
	public Point getPositionPoint(EvtetecResolution res, Point defaultPoint) {
		Point retval = pointPositions.get(res);
		if (retval == null) {
			retval = defaultPoint;
		}
		return retval;
	}
	
	/**
	 * Takes the resolution from the application context and falls back to (0,0), so this never
	 * returns null.
	 */
	public Point getPositionPoint() {
		EvtetecResolution res = UIUtils.getBestEvtetecResolution(Settings.get().getApplicationContext());
		return getPositionPoint(res, new Point(0,0));
	}
	
	public Point getContainerPoint(EvtetecResolution res, Point defaultPoint) {
		Point retVal = containerPointPositions.get(res);
		if (retVal == null) {
			retVal = defaultPoint;
		}
		return retVal;
	}


	/**
	 * Unlike getPositionPoint, the fallback here is null, so callers must handle a layer that has
	 * no container for the current resolution.
	 */
	public Point getContainerPoint() {
		EvtetecResolution res = UIUtils.getBestEvtetecResolution(Settings.get().getApplicationContext());
		return getContainerPoint(res, null);
	}
	
	public PointF getAnchorPoint() {
		return anchorPoint;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getType() {
		return type;
	}

	/**
	 * Any negative stored value, not just the -1 default, reads as 1.0, so this never returns
	 * null; PageText overrides it to return null instead.
	 */
	public Float getScale() {
		//scale of -1 means "not specified"
		return scale < 0 ? Float.valueOf(1.0f) : Float.valueOf(scale);
	}

	public Float getOpacity() {
		return opacity < 0 ? Float.valueOf(1.0f) : Float.valueOf(opacity);
	}

	public Float getFadeSpeed() {
		return fadeSpeed < 0 ? Float.valueOf(1.0f) : Float.valueOf(fadeSpeed);
	}
}
