// Stand-in for the Parse SDK's analytics: records nothing, no network.
package com.parse;

import android.content.Intent;

public final class ParseAnalytics {
	private ParseAnalytics() {
	}

	public static void trackAppOpened(Intent intent) {
	}
}
