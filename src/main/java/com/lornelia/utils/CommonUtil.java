/*
 * Holds the app's version code and name in public static fields with static getters and setters;
 * they keep their initial values until set, and the public fields can also be written directly.
 */
package com.lornelia.utils;

public class CommonUtil {

	public static int versionCode = 0;
	public static String versionName = "";

	static public void setVersionCode(int versionCode) {
		CommonUtil.versionCode = versionCode;
	}

	public static void setVersionName(String versionName) {
		CommonUtil.versionName = versionName;
	}

	static public int getVersionCode() {
		return CommonUtil.versionCode;
	}

	public static String getVersionName() {
		return CommonUtil.versionName;
	}

}
