// Stand-in for the Tapjoy SDK: a points balance kept on the device, starting at zero; no ads, no
// offer wall, no network. Answers come on the main thread, as the SDK's did.
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
	public static final String CURRENCY_NAME = "Points";
	private static final int NO_AD_AVAILABLE = 2;
	private static final String KEY_POINTS = "points";
	private static TapjoyConnect instance = null;

	private final SharedPreferences prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TapjoyEarnedPointsNotifier earnedNotifier = null;

	private TapjoyConnect(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("tapjoy_points", Context.MODE_PRIVATE);
	}

	/**
	 * appId and secretKey are ignored here, unlike the Tapjoy SDK, which uses them to identify the
	 * app to its server.
	 */
	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect(context);
		}
	}

	/** Null until requestTapjoyConnect was called. */
	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void appResume() {
	}

	public void appPause() {
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedNotifier = notifier;
	}

	/**
	 * This stub never calls getUpdatePointsFailed, whereas the Tapjoy SDK reports a failed balance
	 * request through it.
	 */
	public void getTapPoints(final TapjoyNotifier notifier) {
		final int total = getBalance();
		handler.post(new Runnable() {
			public void run() {
				notifier.getUpdatePoints(CURRENCY_NAME, total);
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		final int total;
		synchronized (this) {
			total = getBalance();
			if (amount >= 0 && amount <= total) {
				prefs.edit().putInt(KEY_POINTS, total - amount).commit();
			}
		}
		handler.post(new Runnable() {
			public void run() {
				if (amount >= 0 && amount <= total) {
					notifier.getSpendPointsResponse(CURRENCY_NAME, total - amount);
				} else {
					notifier.getSpendPointsResponseFailed("Balance too low to spend " + amount + " " + CURRENCY_NAME);
				}
			}
		});
	}

	/** A test's or a run's own award of points; the earned-points notifier is told. */
	public void awardTapPoints(final int amount) {
		synchronized (this) {
			prefs.edit().putInt(KEY_POINTS, getBalance() + amount).commit();
		}
		handler.post(new Runnable() {
			public void run() {
				if (earnedNotifier != null) {
					earnedNotifier.earnedTapPoints(amount);
				}
			}
		});
	}

	public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				notifier.getFullScreenAdResponseFailed(NO_AD_AVAILABLE);
			}
		});
	}

	public void showFullScreenAd() {
	}

	public void showOffers() {
	}

	private synchronized int getBalance() {
		return prefs.getInt(KEY_POINTS, 0);
	}
}
