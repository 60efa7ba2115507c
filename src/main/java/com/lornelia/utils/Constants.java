package com.lornelia.utils;

/**
 * Process-wide state and settings shared by the screens.
 */
public class Constants {

	public static boolean bLogin = false;				// logged in
	public static String strLoginFrom = "";				// which control opened the login dialog
	public static boolean bLoginTemporary = false;		// logged in with a temporary account
	public static String userName = "";
	public static String userPwd = "";
	public static String PersonIcon = "";				// user's icon URL
	public static boolean bGetAd = false;				// home ads fetched this run

	public static int SCREEN_WIDTH = 0;					// set by DLUtils.initScreenSize
	public static int SCREEN_HEIGHT = 0;

	public static final int LINTERVAL_TIME = 60;		// seconds before an SMS code goes to the same number again

	// app-store builds: the store that is online replaces the plug-in entry with id 0
	public static boolean isDangbeiOnLine = false;
	public static boolean isQiPoOnLine = false;
	public static boolean isShaFaOnLine = false;
}
