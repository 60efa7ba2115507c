/*
 * Reports whether the device has a connected network and of which type; both public methods ask
 * one private helper for the active network, and a missing connectivity service or no active
 * network counts as no network.
 */
package com.lornelia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkInfo {

	// a network is connected
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected();
	}

	// ConnectivityManager.TYPE_MOBILE (0), TYPE_WIFI (1), TYPE_ETHERNET (9)...; -1 with no network
	public static int getCurrentNetType(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		// A network that is active but not yet connected counts as none here, so -1 is returned
		// instead of its type.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return -1;
		}
		return networkInfo.getType();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		return manager.getActiveNetworkInfo();
	}
}
