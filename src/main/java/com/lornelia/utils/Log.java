package com.lornelia.utils;

/**
 * App log, handed on to android.util.Log. bDebug marks a debug build (crash reports are not
 * uploaded then).
 */
public class Log {

	public static boolean bDebug = false;

	public static void d(String strTag, String strMsg) {
		android.util.Log.d(strTag, strMsg);
	}

	public static void e(String strTag, String strMsg) {
		android.util.Log.e(strTag, strMsg);
	}
}
