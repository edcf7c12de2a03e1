package com.evtetec.istorytime;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.PointF;
import android.os.Build;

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

	/** The package that installs apps from Amazon's store. */
	private static final String AMAZON_INSTALLER = "com.amazon.venezia";
	/** Amazon's own devices: the maker of the Fire tablets. */
	private static final String AMAZON_MAKER = "Amazon";
	/** The maker of the nabi tablets, and the words that their models' names hold. */
	private static final String FUHU_MAKER = "Fuhu";
	private static final String FUHU_COSTCO_MODEL = "costco";
	private static final String FUHU_DREAMTAB_MODEL = "dreamtab";

	private static boolean debuggable = false;
	private static String installer = null;

	private PointF pageScaling;
	public boolean displayMetricsDifferFromScreenDimensions = false;

	@Override
	public void onCreate() {
		super.onCreate();
		debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		installer = getPackageManager().getInstallerPackageName(getPackageName());
		Settings.init(this);
		Librarian.initLibrarian(this);
		UserManager.initUserManager(this);
		TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret));
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_id));
	}

	/** The Amazon build: no Google sign-in, Amazon store links. */
	public static boolean isAmazonBranded() {
		return AMAZON_MAKER.equalsIgnoreCase(Build.MANUFACTURER) || AMAZON_INSTALLER.equals(installer);
	}

	/** The Fuhu tablet build: coin prices, parents' and kids' store tabs. */
	public static boolean isFuhuBranded() {
		return FUHU_MAKER.equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Fuhu build sold through Costco, a kind of the Fuhu build: no social sign-in, no Tapjoy. */
	public static boolean isFuhuCostcoBranded() {
		return isFuhuBranded() && Build.MODEL.toLowerCase().contains(FUHU_COSTCO_MODEL);
	}

	/** The Fuhu Dreamtab build, a kind of the Fuhu build. */
	public static boolean isFuhuDreamtab() {
		return isFuhuBranded() && Build.MODEL.toLowerCase().contains(FUHU_DREAMTAB_MODEL);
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
