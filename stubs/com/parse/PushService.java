// Stand-in for the Parse SDK's push service: keeps the subscribed channels on the device, each with
// the activity a push opens; deliver() plays the part of a push arriving from the server.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class PushService {
	private PushService() {
	}

	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		if (channel == null || !channel.matches("([A-Za-z][A-Za-z0-9_-]*)?")) {
			throw new IllegalArgumentException("Invalid channel name: " + channel);
		}
		prefs(context).edit().putString(channel, cls.getName()).commit();
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		prefs(context).edit().remove(channel).commit();
	}

	public static synchronized Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(prefs(context).getAll().keySet());
	}

	/** Opens the channel's activity with the push data, as a push would; false when not subscribed. */
	public static synchronized boolean deliver(Context context, String channel, String dataJson) {
		String activity = prefs(context).getString(channel, null);
		if (activity == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(context, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.parse.Channel", channel);
		intent.putExtra("com.parse.Data", dataJson);
		context.startActivity(intent);
		return true;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("com.parse.push", Context.MODE_PRIVATE);
	}
}
