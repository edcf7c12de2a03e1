// Stand-in for the Facebook SDK's share dialog: shows nothing and keeps the last content it was
// asked to share.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
	private static ShareContent lastShared = null;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void show(ShareContent content) {
		synchronized (ShareDialog.class) {
			lastShared = content;
		}
	}

	/** What the last show() was asked to share, or null. */
	public static synchronized ShareContent getLastShared() {
		return lastShared;
	}
}
