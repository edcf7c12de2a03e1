// Stand-in for Google Play services' Plus share: builds a plain ACTION_SEND intent with the text
// and, apart from it, the link, which any share app can take.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	private PlusShare() {
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private CharSequence text = null;
		private Uri contentUrl = null;

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Intent getIntent() {
			if (contentUrl != null) {
				intent.putExtra(EXTRA_CONTENT_URL, contentUrl.toString());
			}
			intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text.toString());
			return intent;
		}
	}
}
