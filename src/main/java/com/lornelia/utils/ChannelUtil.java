package com.lornelia.utils;

import android.content.Context;

import com.lornelia.broadcastreceiver.Utils;

/**
 * The distribution channel for the analytics: the manifest meta-data UMENG_CHANNEL, else "default".
 */
public class ChannelUtil {

	private static final String CHANNEL_KEY = "UMENG_CHANNEL";
	private static final String DEFAULT_CHANNEL = "default";

	public static String getChannel(Context context) {
		String strChannel = Utils.getMetaValue(context, CHANNEL_KEY);
		if (strChannel == null || strChannel.equals("")) {
			return DEFAULT_CHANNEL;
		}
		return strChannel;
	}
}
