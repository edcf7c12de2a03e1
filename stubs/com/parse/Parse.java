// Stand-in for the Parse SDK: setup only; there is no Parse server to connect to.
package com.parse;

import android.content.Context;

public final class Parse {
	private Parse() {
	}

	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
