// Stand-in for the Facebook SDK: routes a login's activity result to the callback registered on it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new com.facebook.login.LoginManager.LoginCallbackManager();
		}
	}
}
