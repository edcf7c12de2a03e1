// Stand-in for Google Play services' client: connect() answers on the main thread, connected when
// a run or a test set an account with Plus.setAccount, else failed with SIGN_IN_REQUIRED and no
// resolution. No network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;

	private GoogleApiClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				if (connected) {
					return;
				}
				if (Plus.hasAccount()) {
					connected = true;
					for (ConnectionCallbacks c : callbacks) {
						c.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener l : failedListeners) {
						l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					}
				}
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		connected = false;
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * addApi and addScope keep nothing, and connect succeeds or fails on Plus.hasAccount
		 * alone, whereas the library's client connects through Play services to the APIs and
		 * scopes it was built with.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
