package com.evtetec.istorytime;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.PointF;

import com.parse.Parse;
import com.tapjoy.TapjoyConnect;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.utils.Settings;

/**
 * The application: sets up the settings, the library database, the user manager and the
 * outside SDKs before the first screen.
 */
public class ZKApplication extends Application {

	/** Sent with revenue-share records to tell which store the app was distributed through. */
	public static final String DISTRIBUTOR_ID = "google";

	private static boolean debuggable = false;

	private PointF pageScaling;
	public boolean displayMetricsDifferFromScreenDimensions = false;

	@Override
	public void onCreate() {
		super.onCreate();
		debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		Settings.init(this);
		Librarian.initLibrarian(this);
		UserManager.initUserManager(this);
		TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret));
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_id));
	}

	/** The Amazon build: no Google sign-in, Amazon store links. */
	public static boolean isAmazonBranded() {
		return false;
	}

	/** The Fuhu tablet build: coin prices, parents' and kids' store tabs. */
	public static boolean isFuhuBranded() {
		return false;
	}

	/** The Fuhu build sold through Costco, a kind of the Fuhu build: no social sign-in, no Tapjoy. */
	public static boolean isFuhuCostcoBranded() {
		return false;
	}

	/** The Fuhu Dreamtab build, a kind of the Fuhu build. */
	public static boolean isFuhuDreamtab() {
		return false;
	}

	public static boolean isDebuggable() {
		return debuggable;
	}

	public PointF getPageScaling() {
		return pageScaling;
	}

	public void setPageScaling(PointF pageScaling) {
		this.pageScaling = pageScaling;
	}
}
