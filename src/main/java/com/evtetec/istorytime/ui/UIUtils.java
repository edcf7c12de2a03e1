package com.evtetec.istorytime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.utils.Settings;

/**
 * Shared screen helpers: fonts, alerts, the measured screen sizes, view scaling and the
 * conversion of book (plist) coordinates to the screen.
 */
public class UIUtils {

	/** The anchor of a layer that names none: its lower left corner (anchors count y upwards). */
	public static final PointF LOWER_LEFT_ANCHOR = new PointF(0f, 0f);

	private static final String BOOK_WIDTH = "bookScreenWidth";
	private static final String BOOK_HEIGHT = "bookScreenHeight";
	private static final String PORT_WIDTH = "portScreenWidth";
	private static final String PORT_HEIGHT = "portScreenHeight";
	private static final String VIEW_SCALE_FACTOR = "viewScaleFactor";
	/** The layouts are designed for a 1280 pixel long side at density 1. */
	private static final float DESIGN_LONG_SIDE = 1280f;

	public static Typeface getMainFont() {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getPlainFont() {
		return Typeface.DEFAULT;
	}

	public static void showSafeAlert(Context ctx, int titleRes, int messageRes) {
		showSafeAlert(ctx, titleRes, ctx.getString(messageRes), false);
	}

	public static void showSafeAlert(Context ctx, int titleRes, String message) {
		showSafeAlert(ctx, titleRes, message, false);
	}

	public static void showSafeAlert(Context ctx, int titleRes, int messageRes, boolean finishOnDismiss) {
		showSafeAlert(ctx, titleRes, ctx.getString(messageRes), finishOnDismiss);
	}

	/**
	 * Shows an OK alert unless the activity is already finishing; with finishOnDismiss the
	 * activity closes when the alert does.
	 */
	public static void showSafeAlert(final Context ctx, int titleRes, String message, final boolean finishOnDismiss) {
		AlertDialog.Builder builder = alertBuilder(ctx, titleRes, message);
		if (builder == null) {
			return;
		}
		builder.setPositiveButton(R.string.alert_ok, null);
		AlertDialog dialog = builder.create();
		if (finishOnDismiss) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					((Activity) ctx).finish();
				}
			});
		}
		dialog.show();
	}

	public static void showSafeAlert(Context ctx, int titleRes, int messageRes, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = alertBuilder(ctx, titleRes, ctx.getString(messageRes));
		if (builder != null) {
			builder.setPositiveButton(R.string.alert_ok, onOk).show();
		}
	}

	private static AlertDialog.Builder alertBuilder(Context ctx, int titleRes, String message) {
		if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
			return null;
		}
		return new AlertDialog.Builder(ctx).setTitle(titleRes).setMessage(message == null ? "" : message);
	}

	public static void showNotImplementedDialog(Context ctx) {
		showSafeAlert(ctx, R.string.api_error_dialog_title, R.string.generic_unknown_error);
	}

	public static Point getScreenSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int getStatusBarHeight(Context ctx) {
		int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The size that MeasureActivity measured for book screens, or before that the screen less its
	 * status bar. Always a new Point.
	 */
	public static Point getBookScreenSize(Context ctx) {
		SharedPreferences prefs = Settings.get().getPrefs();
		Point screen = getScreenSize(ctx);
		return new Point(prefs.getInt(BOOK_WIDTH, screen.x), prefs.getInt(BOOK_HEIGHT, screen.y - getStatusBarHeight(ctx)));
	}

	public static Point getPortScreenSize(Context ctx) {
		SharedPreferences prefs = Settings.get().getPrefs();
		Point screen = getScreenSize(ctx);
		return new Point(prefs.getInt(PORT_WIDTH, Math.min(screen.x, screen.y)), prefs.getInt(PORT_HEIGHT, Math.max(screen.x, screen.y)));
	}

	/**
	 * Keeps the measured book screen size and the factor by which the layouts' sizes are scaled
	 * for this screen.
	 */
	public static void saveCachedBookScreenSize(Point size, float density) {
		float factor = Math.max(size.x, size.y) / (DESIGN_LONG_SIDE * density);
		Settings.get().getPrefs().edit().putInt(BOOK_WIDTH, size.x).putInt(BOOK_HEIGHT, size.y)
				.putFloat(VIEW_SCALE_FACTOR, factor).commit();
	}

	public static void saveCachedPortraitScreenSize(Point size) {
		Settings.get().getPrefs().edit().putInt(PORT_WIDTH, size.x).putInt(PORT_HEIGHT, size.y).commit();
	}

	public static float getViewScaleFactor() {
		float factor = Settings.get().getPrefs().getFloat(VIEW_SCALE_FACTOR, 1f);
		return factor > 0 ? factor : 1f;
	}

	public static void scaleTextView(TextView view, float factor) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * factor);
	}

	/**
	 * Scales the view and its children by the view scale factor: sizes, margins, padding and
	 * text.
	 */
	public static void scaleViews(View view) {
		float f = getViewScaleFactor();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp.width > 0) lp.width = Math.round(lp.width * f);
			if (lp.height > 0) lp.height = Math.round(lp.height * f);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
				m.setMargins(Math.round(m.leftMargin * f), Math.round(m.topMargin * f), Math.round(m.rightMargin * f), Math.round(m.bottomMargin * f));
			}
			view.setLayoutParams(lp);
		}
		view.setPadding(Math.round(view.getPaddingLeft() * f), Math.round(view.getPaddingTop() * f),
				Math.round(view.getPaddingRight() * f), Math.round(view.getPaddingBottom() * f));
		if (view instanceof TextView) {
			scaleTextView((TextView) view, f);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				scaleViews(group.getChildAt(i));
			}
		}
	}

	public static void scaleImageButtonByHeight(ImageView view, int height) {
		int w = 1, h = 1;
		if (view.getDrawable() != null && view.getDrawable().getIntrinsicHeight() > 0) {
			w = view.getDrawable().getIntrinsicWidth();
			h = view.getDrawable().getIntrinsicHeight();
		}
		scaleImageButtonByHeight(view, height, w, h);
	}

	public static void scaleImageButtonByHeight(ImageView view, int height, int origWidth, int origHeight) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(0, 0);
		}
		lp.height = height;
		lp.width = height * origWidth / origHeight;
		view.setLayoutParams(lp);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * Scales a layer about its anchor (y counted from the bottom).
	 */
	public static void setScale(View view, PointF anchor, float scale) {
		if (view == null || scale < 0) {
			return;
		}
		view.setPivotX(anchor.x * view.getWidth());
		view.setPivotY((1 - anchor.y) * view.getHeight());
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	public static void setAlpha(View view, float alpha) {
		if (view != null && alpha >= 0) {
			view.setAlpha(alpha);
		}
	}

	/**
	 * The resolution whose assets and coordinates fit this device's book screen best.
	 */
	public static EvtetecResolution getBestEvtetecResolution(Context ctx) {
		Point p = getBookScreenSize(ctx);
		int longSide = Math.max(p.x, p.y);
		EvtetecResolution best = null;
		for (EvtetecResolution res : EvtetecResolution.values()) {
			if (best == null || Math.abs(res.getResolution().getWidth() - longSide) < Math.abs(best.getResolution().getWidth() - longSide)) {
				best = res;
			}
		}
		return best;
	}

	public static Point convertPlistPointToLocal(Context ctx, Point plistPoint, Point targetSize) {
		EvtetecResolution.Resolution res = getBestEvtetecResolution(ctx).getResolution();
		return new Point(plistPoint.x * targetSize.x / res.getWidth(), plistPoint.y * targetSize.y / res.getHeight());
	}

	/**
	 * Converts a plist rectangle (y counted upwards from the bottom) to screen pixels.
	 */
	public static Rect convertPlistRectToLocal(Context ctx, Rect plistRect, Point targetSize) {
		Point lt = convertPlistPointToLocal(ctx, new Point(plistRect.left, plistRect.top), targetSize);
		Point rb = convertPlistPointToLocal(ctx, new Point(plistRect.right, plistRect.bottom), targetSize);
		return new Rect(Math.min(lt.x, rb.x), targetSize.y - Math.max(lt.y, rb.y), Math.max(lt.x, rb.x), targetSize.y - Math.min(lt.y, rb.y));
	}

	/**
	 * The upper left pixel at which a box of the given size goes so that its anchor lands on the
	 * position, measured from the page origin that layoutAnchor gives (anchors count y upwards).
	 */
	public static Point calculateOffset(Point size, PointF anchor, Point position, Point readerSize, PointF layoutAnchor) {
		float left = layoutAnchor.x * readerSize.x + position.x - anchor.x * size.x;
		float bottom = layoutAnchor.y * readerSize.y + position.y - anchor.y * size.y;
		return new Point(Math.round(left), Math.round(readerSize.y - bottom - size.y));
	}

	public static boolean getBitmapInputShareable() {
		return true;
	}

	public static Bitmap convertToMutable(Bitmap bitmap) {
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return copy;
	}
}
