/*
 * Wraps the BookData parsed from a book's JSON and answers layout, font and thumbnail queries for
 * the views. Each text setting is taken from the PageText when it holds a usable value and
 * otherwise from the header's BookFont, so the header acts as the book-wide default. Static
 * helpers turn "{x,y}"-style coordinate strings into points and rects; BookFont uses them too.
 * Thumbnails are read from, and written back to, the BookFileManager cache.
 */
package com.evtetec.istorytime.book.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;

import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.ImageScaler;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BookDataManager  {

	private final String TAG = "EvtetecBookDataManager";

	private Context context;
	Typeface font = null;
	BookData rawData;
	private BookFileManager fileMgr;

	boolean isPreview;

	private static final Pattern curlyBracesPattern = Pattern.compile("[\\{\\}]");
	/**
	 * Strips every brace and splits on commas without trimming: "{12.5, 40}" gives ["12.5", "
	 * 40"]; null gives ["0", "0"], and a string with no comma gives a single element.
	 */
	public static final String[] getCoordinates(String coords) {
		if(coords == null) {
			return new String[]{"0", "0"};
		}
		return curlyBracesPattern.matcher(coords).replaceAll("").split(",");
	}
	
	/**
	 * Needs at least two components, otherwise (0, 0); values are parsed as floats and rounded, so
	 * "{12.5, 40}" becomes (13, 40), and any components beyond the second are ignored.
	 */
	public static final Point getPointCoordinates(String pointCoords) {
		String[] stringCoords = getCoordinates(pointCoords);
		
		Point retVal;
		
		if (stringCoords.length < 2) {
			retVal = new Point(0, 0);
		}
		else {
			int x = 0;
			int y = 0;
			
			// A bad number stops parsing where it occurs and values already read are kept: "{3,
			// abc}" yields (3, 0).
			try {
				float xFloat = Float.parseFloat(stringCoords[0].trim());
				x = Math.round(xFloat);
				float yFloat = Float.parseFloat(stringCoords[1].trim());
				y = Math.round(yFloat);
			}
			catch (NumberFormatException e) {}
			
			retVal = new Point(x, y);
		}
		
		return retVal;
	}
	
	/**
	 * Reads left, top, right and bottom in that order from four or more components. Null or fewer
	 * than four give an empty rect at the origin, and a bad number leaves it and the later values
	 * at 0.
	 */
	public static final Rect getRectCoordinates(String rectString) {
		Rect retVal;
		
		if (rectString == null) {
			retVal = new Rect(0, 0, 0, 0);
		}
		else {
			String[] stringCoords = getCoordinates(rectString);
	        
	        if (stringCoords.length < 4) {
	        	retVal = new Rect(0, 0, 0, 0);
	        }
	        else {
				int x1 = 0;
         		int y1 = 0;
				int x2 = 0;
         		int y2 = 0;
         		
         		try {
	         		x1 = Math.round(Float.parseFloat(stringCoords[0].trim()));
	         		y1 = Math.round(Float.parseFloat(stringCoords[1].trim()));
	         		x2 = Math.round(Float.parseFloat(stringCoords[2].trim()));
	         		y2 = Math.round(Float.parseFloat(stringCoords[3].trim()));
         		}
         		catch (NumberFormatException e) {}

         		retVal = new Rect(x1, y1, x2, y2);
	        }
		}
		
		return retVal;
	}
	
	/**
	 * Like getPointCoordinates, but keeps the float values without rounding, with 0 for any value
	 * left unparsed after a bad number.
	 */
	public static final PointF getPointFCoordinates(String pointCoords) {
		String[] stringCoords = getCoordinates(pointCoords);
		
		float x = 0;
		float y = 0;

		
		try {
			x = Float.parseFloat(stringCoords[0].trim());
			y = Float.parseFloat(stringCoords[1].trim());
		}
		catch (NumberFormatException e) {}
		
		return new PointF(x, y);
	}
		
	/**
	 * Pass in the raw JSON data of the book and create
	 * a BookDataManager object for it.
	 */
	public BookDataManager(Context context, JSONObject bookPlistJson, BookFileManager fileMgr, boolean isPreview) {
		this.context = context;
		// The whole book is parsed here. In preview mode BookData keeps only the header's allowed
		// number of preview pages, which bounds every page index used below.
		this.rawData = new BookData(bookPlistJson, fileMgr, isPreview);
		this.fileMgr = fileMgr;
		this.isPreview = isPreview;
	}


	/*** Backgrounds and layers ***/
	
	public List<PageBackground> getPageBackgroundLayers(int pageNumber) {
		// pageNumber is a zero-based index into the parsed pages; values outside 0 to
		// getPageCount()-1 make List.get throw.
		BookPage page = rawData.getPages().get(pageNumber);
		return page.layers.bkgdLayers;
	}

	public List<PageText> getPageTextLayers(int pageNumber) {
		BookPage page = rawData.getPages().get(pageNumber);
		return page.layers.textLayers;
	}

	public PointF getLayoutAnchor() {
		return rawData.getHeader().getLayoutAnchor();
	}
	
	/*** Fonts 
	 *  
	 *  Font settings come from the book header's font by default and
	 *  can be overridden by each PageText.
	 */
	
	public Typeface getFont(AssetManager am) {
		// Loaded once and cached. The first call reads fonts/<family>.ttf from the assets, and on
		// any failure the plain font is cached instead, so later calls neither retry nor use their
		// AssetManager argument.
		if(font == null)
			try {
				font = Typeface.createFromAsset(am, "fonts" + File.separator + rawData.getHeader().getFont().getFontFamily() + ".ttf");	
			} catch (Exception e) {
				Log.v(TAG, e.getClass().getName() + " " + e.getMessage());
				font = UIUtils.getPlainFont();	
			}
		return font;
	}
	
	public int getGravityAlign(PageText textObject) {
		String align;
		// A non-empty per-text alignment takes precedence over the book default. "right" and
		// "center" are matched without regard to case; anything else falls back to LEFT, and every
		// result is combined with FILL_VERTICAL.
		if (textObject != null && textObject.getAlign() != null && textObject.getAlign().length() > 0)
			align = textObject.getAlign();
		else {
			align = rawData.getHeader().getBookFont().getAlign();
		}
		int retVal;

		if(align.equalsIgnoreCase("right"))
			retVal = Gravity.FILL_VERTICAL | Gravity.RIGHT;
		else if(align.equalsIgnoreCase("center"))
			retVal = Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL;
		else
			retVal = Gravity.FILL_VERTICAL | Gravity.LEFT;

		return retVal;
	}
	
	public int getFontColor(PageText textObject) {
		return textObject != null && textObject.getTextColor() != null ? 
				textObject.getTextColor() : rawData.getHeader().getBookFont().getTextColor();
	}
	public int getFontHighlightColor(PageText textObject) {
		return textObject != null && textObject.getHighlightColor() != null ? 
				textObject.getHighlightColor() : rawData.getHeader().getBookFont().getHighlightColor();
	}
	/**
	 * Text opacity is used whenever it is 0 or more, whereas the fade speed below must be above 0,
	 * so a text fade speed of 0 still falls back to the book value.
	 */
	public double getFontOpacity(PageText textObject) {
		return textObject != null && textObject.getOpacity() != null && textObject.getOpacity() >= 0 ? 
				textObject.getOpacity() : rawData.getHeader().getBookFont().getOpacity();
	}
	public double getFadeSpeed(PageText textObject) {
		return textObject != null && textObject.getFadeSpeed() != null && textObject.getFadeSpeed() > 0 ? 
				textObject.getFadeSpeed() : rawData.getHeader().getBookFont().getFadeSpeed();
	}
	
	public int getFontSize(PageText textObject, float scaleMultiplier) {
		int fontSize;
		
		// The chosen size is scaled and then truncated toward zero: 25 with multiplier 1.5 gives
		// 37.
		if (textObject != null && textObject.getIpadFontSize() != null && textObject.getIpadFontSize() > 0) {
			Log.v(TAG, "Getting font size from text " + textObject.getIpadFontSize() + " " + scaleMultiplier);
			fontSize = (int)(textObject.getIpadFontSize() * scaleMultiplier);
		} else {
			Log.v(TAG, "Getting font size from book " + rawData.getHeader().getBookFont().getIpadFontSize() + " " + scaleMultiplier);
			fontSize = (int)(rawData.getHeader().getBookFont().getIpadFontSize() * scaleMultiplier);
		}
		
		return fontSize;
	}
	
	public Point getTextPosition(PageText textObject, EvtetecResolution curRes) {
		// textObject must not be null here. The lookup order is the text's position for this
		// resolution, then the book font's, then (0, 0).
		Point retVal = textObject.getPositionPoint(curRes, null);
		
		if (retVal == null) {
			retVal = rawData.getHeader().getBookFont().getTextPosition(curRes);
		}
		
		if (retVal == null) {
			retVal = new Point(0, 0);
		}
		
		return retVal;
	}
	public Point getTextContainer(PageText textObject, EvtetecResolution res) {
		// Unlike getTextPosition there is no final default, so the result is null when neither the
		// text nor the book font defines a container for this resolution.
		Point container = textObject.getContainerPoint(res, null);
		if (container == null)
			container = rawData.getHeader().getBookFont().getContainerPoint(res);
		
		return container;
	} 
	public int getTextLineHeight(PageText textObject, float scaleMultipler) {	
		int lineHeight;
		
		if (textObject != null && textObject.getIpadLineHeight() != null && textObject.getIpadLineHeight() > 0) {
			Log.v(TAG, "Getting line height from text " + textObject.getIpadLineHeight() + " " + scaleMultipler);
			// Same rule as font size: a line height of 30 with multiplier 0.75 gives 22.
			lineHeight = (int)(textObject.getIpadLineHeight() * scaleMultipler);
		} else {
			Log.v(TAG, "Getting line height from book " + rawData.getHeader().getBookFont().getIpadLineHeight() + " " + scaleMultipler);
			lineHeight = (int)(rawData.getHeader().getBookFont().getIpadLineHeight() * scaleMultipler);
		}

		return lineHeight;
	}
	
	public PointF getTextAnchor(PageText textObject) {
		
		return textObject != null && textObject.getAnchorPoint() != null ? 
				textObject.getAnchorPoint() : rawData.getHeader().getBookFont().getAnchorPoint();
	}
	public List<BookPage> getPageList() {
		return rawData.getPages();
	}
	
	public int getPageCount() {
		return rawData.getPages().size();
	}
	
	public void printPageList() {
		for(BookPage page : rawData.getPages()) {
			Log.d(TAG, page.toString());
		}
	}
	
	/**
	 * Returns the cached thumbnail unless it is missing or neither its width nor its height
	 * matches the request: a cached 200x133 bitmap is reused for a 200x150 request, while a
	 * 180x133 one is rebuilt. The isPreview argument, not the field, chooses the asset set and the
	 * cache.
	 */
	public Bitmap getPageThumbnail(int pageNum, int width, int height, boolean isPreview) {
		Bitmap bigPageThumbnail = null;
		
		List<String> jumps = rawData.getMenu().page_jumps;
		
		String pageThmbFile = null;
		// Menu page_jumps entries are indexed by page number; a missing or empty entry makes the
		// first background layer's image the source.
		if(jumps.size() > pageNum)
			pageThmbFile = jumps.get(pageNum);
		
		Bitmap pageThumbnail = 
			fileMgr.getPageThumbnailBitmap(pageNum, isPreview);
		if(pageThumbnail == null 
				|| (pageThumbnail.getWidth() != width && pageThumbnail.getHeight() != height)) {
			if(pageThmbFile != null && pageThmbFile.length() > 0)
				bigPageThumbnail = fileMgr.getAssetImage(pageThmbFile, isPreview, new Point(width, height));
			if(bigPageThumbnail != null) {
				Log.v(TAG, "Found menu thumbnail for page " + pageNum + " with size " + bigPageThumbnail.getWidth() + " " + bigPageThumbnail.getHeight());
			} else {
				Log.v(TAG, "Looking for file: " + this.getPageBackgroundLayers(pageNum).get(0).getImage());
				bigPageThumbnail = fileMgr.getAssetImage(
						this.getPageBackgroundLayers(pageNum).get(0).getImage(), 
						isPreview,
						new Point(width, height));
			}
			
			if(bigPageThumbnail != null) {	
				Log.v(TAG, "Found big image for page " + pageNum + " with size " + bigPageThumbnail.getWidth() + " " + bigPageThumbnail.getHeight());
				Point size = new Point(width, height);
				// The large source is scaled to fit the requested size and then recycled, because
				// only the scaled copy is kept and written to the thumbnail cache for the next
				// call.
				pageThumbnail = ImageScaler.scaleToFitBitmap(bigPageThumbnail, size, true);
				
				Log.v(TAG, "Scaled thumbnail for page " + pageNum + " with size " + pageThumbnail.getWidth() + " " + pageThumbnail.getHeight());
				
				bigPageThumbnail.recycle();
	
				fileMgr.savePageThumbnailBitmap(pageThumbnail, pageNum, isPreview);
				
			} else 
				Log.v(TAG, "Large bitmap is not found");
		} else 
			Log.v(TAG, "Found saved thumbnail for page " + pageNum + " with size " + pageThumbnail.getWidth() + " " + pageThumbnail.getHeight() + " out of " + width + ", " + height);

		// Null when nothing is cached and no source image loads; a cached bitmap of the wrong size
		// is returned unchanged if no source loads.
		return pageThumbnail;
	}

	/**
	 * Same lookup as getPageThumbnail, but any saved thumbnail is returned whatever its size; a
	 * new one is built only when none is saved.
	 */
	public Bitmap getPageThumbnail_old(int pageNum, int width, int height, boolean isPreview) {
		Bitmap bigPageThumbnail = null;
		
		List<String> jumps = rawData.getMenu().page_jumps;
		
		String pageThmbFile = null;
		if(jumps.size() > pageNum)
			pageThmbFile = jumps.get(pageNum);
		
		Bitmap pageThumbnail = 
			fileMgr.getPageThumbnailBitmap(pageNum, isPreview);
		if(pageThumbnail == null) {
			if(pageThmbFile != null && pageThmbFile.length() > 0)
				bigPageThumbnail = fileMgr.getAssetImage(pageThmbFile, isPreview, new Point(width, height));
			if(bigPageThumbnail != null) {
				Log.v(TAG, "Found menu thumbnail for page " + pageNum + " with size " + bigPageThumbnail.getWidth() + " " + bigPageThumbnail.getHeight());
			} else {
				Log.v(TAG, "Looking for file: " + this.getPageBackgroundLayers(pageNum).get(0).getImage());
				bigPageThumbnail = fileMgr.getAssetImage(
						this.getPageBackgroundLayers(pageNum).get(0).getImage(), 
						isPreview,
						new Point(width, height));
			}
			
			if(bigPageThumbnail != null) {	
				Log.v(TAG, "Found big image for page " + pageNum + " with size " + bigPageThumbnail.getWidth() + " " + bigPageThumbnail.getHeight());
				Point size = new Point(width, height);
				pageThumbnail = ImageScaler.scaleToFitBitmap(bigPageThumbnail, size, true);
				
				Log.v(TAG, "Scaled thumbnail for page " + pageNum + " with size " + pageThumbnail.getWidth() + " " + pageThumbnail.getHeight());
				
				bigPageThumbnail.recycle();
	
				fileMgr.savePageThumbnailBitmap(pageThumbnail, pageNum, isPreview);
				
			} else 
				Log.v(TAG, "Large bitmap is not found");
		} else 
			Log.v(TAG, "Found saved thumbnail for page " + pageNum + " with size " + pageThumbnail.getWidth() + " " + pageThumbnail.getHeight());

		return pageThumbnail;
	}
}
