// Stand-in for the Facebook SDK's login: signs in the account a run or a test set with setAccount,
// or cancels when none is set. As with the SDK's login screen, the answer comes back through the
// calling activity's onActivityResult, which hands it to its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
	private static final int REQUEST_CODE = 64206;
	private static final LoginManager instance = new LoginManager();
	private static String[] account = null;

	public static LoginManager getInstance() {
		return instance;
	}

	/** The account the next logins answer with (email may be null); id null means none: logins cancel. */
	public static synchronized void setAccount(String id, String name, String email) {
		account = id == null ? null : new String[] { id, name, email };
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((LoginCallbackManager) callbackManager).callback = callback;
	}

	public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
		final Intent data = new Intent();
		final int resultCode;
		synchronized (LoginManager.class) {
			resultCode = account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
			if (account != null) {
				data.putExtra("id", account[0]).putExtra("name", account[1]).putExtra("email", account[2]);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, REQUEST_CODE, resultCode, data);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new FacebookException(e.toString());
				}
			}
		});
	}

	/** What CallbackManager.Factory.create() gives. */
	public static class LoginCallbackManager implements CallbackManager {
		FacebookCallback<LoginResult> callback;

		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != REQUEST_CODE || callback == null) {
				return false;
			}
			if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id")) {
				callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("id"),
						data.getStringExtra("name"), data.getStringExtra("email"))));
			} else {
				callback.onCancel();
			}
			return true;
		}
	}
}
