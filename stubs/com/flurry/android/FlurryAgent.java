// Stand-in for the Flurry analytics SDK: keeps the set of open sessions; sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAgent {
	private static final Set<Context> sessions = new HashSet<Context>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions.add(context);
	}

	public static synchronized void onEndSession(Context context) {
		sessions.remove(context);
	}

	public static synchronized boolean isSessionActive() {
		return !sessions.isEmpty();
	}
}
