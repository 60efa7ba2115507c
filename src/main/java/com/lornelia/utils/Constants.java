package com.lornelia.utils;

/**
 * Process-wide state and settings shared by the screens.
 */
public class Constants {

	public static boolean bLogin = false;				// 是否已登录
	public static String strLoginFrom = "";				// 登录对话框从哪里打开
	public static boolean bLoginTemporary = false;		// 是否使用临时账号登录
	public static String userName = "";
	public static String userPwd = "";
	public static String PersonIcon = "";				// 用户头像地址
	public static boolean bGetAd = false;				// 主界面广告是否已获取

	public static int SCREEN_WIDTH = 0;					// set by DLUtils.initScreenSize
	public static int SCREEN_HEIGHT = 0;

	public static final int LINTERVAL_TIME = 60;		// 同一号码再次发送短信的间隔（秒）

	// 应用市场版本：上线的市场各自替换id为0的插件条目
	public static boolean isDangbeiOnLine = false;
	public static boolean isQiPoOnLine = false;
	public static boolean isShaFaOnLine = false;
}
