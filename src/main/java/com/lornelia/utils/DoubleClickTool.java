package com.lornelia.utils;

public class DoubleClickTool {

	private static final long INTERVAL_TIME = 500;	// ms
	private static long lLastClickTime = 0;

	/**
	 * True when called again within INTERVAL_TIME of the last call that was let through.
	 */
	public static boolean isFastDoubleClick() {
		long lTime = System.currentTimeMillis();
		long lDelta = lTime - lLastClickTime;
		if (lDelta >= 0 && lDelta < INTERVAL_TIME) {
			return true;
		}
		lLastClickTime = lTime;
		return false;
	}
}
