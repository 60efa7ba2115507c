package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu push client SDK's PushManager (no registry serves it; the push service is
 * not rebuilt). startWork registers the app: it gives it a channel id, kept across starts, and
 * sends the app the bind result. deliver hands a pushed message to the app, as the service would.
 */
public class PushManager {

	/** Bind results: extras "method" ("method_bind") and "channel_id". */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** Pushed messages: extra "message_string". */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	private static final String PREFS_NAME = "pushservice_stub";

	private static final Map<Integer, CustomPushNotificationBuilder> builders =
			new HashMap<Integer, CustomPushNotificationBuilder>();

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String channelId = sp.getString("channel_id", null);
		if (channelId == null) {
			channelId = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
			sp.edit().putString("channel_id", channelId).commit();
		}
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("channel_id", channelId);
		context.sendBroadcast(intent);
	}

	public static void setNotificationBuilder(Context context, int id,
			CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	/** Sends messageJson to the app as a pushed message. */
	public static void deliver(Context context, String messageJson) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message_string", messageJson);
		context.sendBroadcast(intent);
	}
}
