/*
 * Reads and writes app settings and lists through SharedPreferences. Single values live in the
 * desks file; download items go to a file named after the stored USER_NAME value, so each user
 * name keeps its own download list; file lists, saved users and launcher entries each get their
 * own file. Each list is flattened into a count key plus per-item keys formed by appending the
 * index to a field name, and the readers walk indices from zero up to the stored count.
 * getDownLoadItemList fills the shared DownloadList singleton once and then returns that same
 * list.
 */
package com.lornelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lornelia.entities.DownloadItem;
import com.lornelia.entities.DownloadList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveInfo {
	
	public static final String FIRST_LANCHER = "first_lancher";
	public static final String REM_PASSWORD = "rem_password";
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "user_name";
	public static final String CID = "cid";
	public static final String REG_EMAIL = "reg_email";
	public static final String REG_PHONE = "reg_phone";
	public static final String REG_TIME = "reg_time";
	public static final String VIP = "vip";
	public static final String USE_TIME = "use_time";
	public static final String END_TIME = "end_time";
	public static final String WEB_PORT = "web_port";
	public static final String RDP_PORT = "rdp_port";
	public static final String RDP_SERVER = "rdp_server";
	public static final String RDP_CONFIG = "rdp_config";
	public static final String PUSH_TAG = "push_tag";
	public static final String MAIN_SCREEN_AD_IMG = "main_screen_ad_img.jpg";
	public static final String MAIN_SCREEN_AD_URL = "main_screen_ad_url";
	public static final String MAIN_SCREEN_BUY_IMG = "main_screen_buy_img.jpg";
	public static final String MAIN_SCREEN_BUY_URL = "main_screen_buy_url";
	public static final String SHOP_SCREEN_TITLE = "shop_screen_title";
	public static final String SHOP_SCREEN_SUBTITLE = "shop_screen_subtitle";
	public static final String SHOP_SCREEN_QR_CODE = "shop_screen_qrcode";
	public static final String SHOP_SCREEN_PACKAGE = "shop_screen_package";
	public static final String SHOP_SCREEN_PACKAGE_TITLE = "shop_screen_package_title";
	public static final String APK_VISION = "apkvision";
	public static final String CHECK_UPDATE_TIME = "check_update_time";
	public static final String CRASH_MSG = "crash_msg";
	public static final String GET_VALUE_TIME = "getValueTime";
	public static final String VALUE_PUBLIC_IP = "valuePublicIp";
	public static final String VALUE_MAIN_TEST_NO_SERVER = "valueMainTestNoServer";
	public static final String VALUE_MAIN_BOTTOM_TIPS = "valueMainBottomTips";
	public static final String ACTIVE_FROM = "active_from";
	public static final String INTIVATING_STATE = "intivating_state";
	public static final String VIPSTATUS = "vip_status";
	public static final String SWITCH_USER_NAME = "switchUserName";
	public static final String SWITCH_USER_PWD = "switchUserPwd";
	public static final String SWITCH_USER_REM = "switchUserRem";
	public static final String FILENUM = "filenum";
	public static final String FILENAME = "filename";
	public static final String FILEINPUTDIR = "fileinputdir";
	public static final String FILEACTION = "fileaction";
	public static final String FILETYPE = "filetype";
	public static final String FILESIZE = "filesize";
	public static final String VIPPAGNAME = "vip_package_name";
	public static final String CAPTION = "caption";
	public static final String DEMOSET_HAVE = "testAccountHave";
	public static final String TEST_ACCOUNT_NAME = "testAccountName";
	public static final String TEST_ACCOUNT_PWD = "testAccountPwd";
	public static final String TEST_ACCOUNT_SERVER = "testAccountServer";
	public static final String TEST_ACCOUNT_WEBPORT = "testAccountWebport";
	public static final String TEST_ACCOUNT_USETIME = "testAccountUseTime";
	public static final String TEST_ACCOUNT_CONFIG = "testAccountConfig";
	public static final String TESTPAGNAME = "test_package_name";
	public static final String BINDPHONE = "bindPhone";
	public static final String BINDTIME = "bindTime";
	public static final String USERNUM = "userNum";
	public static final String REGISTPHONE = "registPhone";
	public static final String REGISTTIME = "registtime";
	public static final String GETPWDPHONE = "getPwdPhone";
	public static final String GETPWDTIME = "getPwdTime";
	public static final String TEMPORARY_WEBPORT = "temporaryWebport";
	public static final String TEMPORARY_NAME = "temporaryName";
	public static final String TEMPORARY_SERVER = "temporaryServer";
	public static final String USER_LIST = "userList";
	public static final String SUBPAGNAME = "sub_package_name";
	
	public static final String DOWNLOADNUM = "downloadnum";
	public static final String FILEURL = "fileurl";
	public static final String FILESAVEPATH = "filesavepath";
	public static final String FILEDOWNLOADSIZE = "filedownlaodsize";
	public static final String FILESTATE = "filestate";
	/**
	 * This is the same string as DOWNLOADNUM: in the per-user file the bare key holds the item
	 * count, while each item's progress sits under the key plus its index, such as "downloadnum0".
	 */
	public static final String DOWNLOADPROGRESS = "downloadnum";
	
	public static final String PREFS_NAME = "desks";
	
	public static final String YES = "1";
	public static final String NO = "0";
	
	public static final String HAS_DELETED = "1";
	public static final String AD_CTIME = "ad_ctime";
	public static final String REG_CLOUD_TIME = "reg_cloud_time";
	public static final String REGION = "region";
	public static final String CHANNEL_ID = "channel_id";
	public static final String VERSION_NAME = "version_name";
	public static final String SYSTEM_RESTORE_TIME = "system_restore_time";
	public static final String SYSTEM_RESTORE_SURPLUS_TIME = "system_restore_surplus_time";
	public static final String ROLE = "role";
	
	public static final String LAUNCHER_CTIME = "launcher_ctime";
	public static final String LAUNCHER_TYPE = "launcher_type";
	public static final String LAUNCHER_TYPE_VIDEO = "video";
	public static final String LAUNCHER_TYPE_IMG = "img";
	public static final String LAUNCHER_SIZE = "launcher_size";
	public static final String LAUNCHER_NAME = "launcher_name";
	
	/**
	 * These launcher keys are not final, so assigning one elsewhere changes the keys that both
	 * saveLaucherAd and getLauncherAd use.
	 */
	public static String LAUNCHERID = "launcherId";
	public static String LAUNCHERRTIME = "launcherRtime";
	public static String LAUNCHERETIME = "launcherEtime";
	public static String LAUNCHERACTION = "launcherAction";
	public static String LAUNCHERACTIONURL = "launcherActionUrl";
	public static String LAUNCHERTYPE = "launcherType";
	public static String LAUNCHERSHOWTIME = "launcherShowTime";
	public static String LAUNCHERSKIP = "launcherSkip";
	public static String LAUNCHERNAME = "launcherName";
	public static String LAUNCHERNUM = "launcherNum";
	
	/**
	 * Used as the name of the SharedPreferences file that holds the launcher entries, not as a key
	 * inside one.
	 */
	public static String LAUNCHERFILE = "launcherFile";
	
	
	
	/**
	 * Each call opens its own editor and commits synchronously, so the value is on disk before the
	 * method returns.
	 */
	public static void  saveStringInfo(String strName, String strValue, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(strName, strValue);
		editor.commit();
	}
	
	public static String getStringValue(String strName, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A key that was never saved reads as an empty string, the same as one saved with that
		// value.
		return sp.getString(strName, "");
	}
	
	public static void saveDownloadList(List<DownloadItem> listDownloadItems, Context context) { 
		// The file is chosen by the current USER_NAME value, so saving a different user name
		// beforehand changes which list is written.
		SharedPreferences desksSP = context.getSharedPreferences(getStringValue(USER_NAME, context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		
		// saveDownloadItems then rewrites this count with the size of the DownloadList singleton's
		// list, and that value is the one left in the file.
		editor.putInt(DOWNLOADNUM, listDownloadItems.size());
		editor.commit();
		
		for (int i = 0; i < listDownloadItems.size(); i++) {
			saveDownloadItems(listDownloadItems.get(i), i, context);
		}
	}
	
	public static void saveDownloadItems(DownloadItem downloadItem, int nIndex, Context context) {
		SharedPreferences desksSP = context.getSharedPreferences(getStringValue(USER_NAME, context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		
		// The count comes from the singleton and not from the list passed to saveDownloadList, so
		// saving a single item also refreshes the stored total.
		editor.putInt(DOWNLOADNUM, DownloadList.getInstance().getListDownloadItems().size());
		
		editor.putString(FILENAME + nIndex, downloadItem.getStrFileName());
		editor.putString(FILEURL + nIndex, downloadItem.getStrDownloadURL());
		editor.putString(FILESAVEPATH + nIndex, downloadItem.getStrSaveFatherPath());
		editor.putString(FILETYPE + nIndex, downloadItem.getStrFileType());
		// Sizes are stored as longs and progress and state as ints, and getDownLoadItemList reads
		// each one back with the matching getter.
		editor.putLong(FILESIZE + nIndex, downloadItem.getlFileSize());
		editor.putLong(FILEDOWNLOADSIZE + nIndex, downloadItem.getlDownloadSize());
		editor.putInt(DOWNLOADNUM + nIndex, downloadItem.getnProgress());
		editor.putInt(FILESTATE + nIndex, downloadItem.getnState());
		
		editor.commit();
	}
	
	public static List<DownloadItem> getDownLoadItemList(Context context) {
		SharedPreferences desksSP = context.getSharedPreferences(getStringValue(USER_NAME, context), Context.MODE_PRIVATE);
		int nDownloadNum = desksSP.getInt(DOWNLOADNUM, 0);
		Log.d("JP", "nDownloadNum:" + nDownloadNum);
		// Storage is read only while the singleton list is empty; after that, later calls skip the
		// file and return the list already in memory, so items saved afterwards are not reread
		// until that list is emptied.
		if(DownloadList.getInstance().getListDownloadItems().size() == 0) {
			for (int i = 0; i < nDownloadNum; i++) {
				DownloadItem downloadItem = new DownloadItem(desksSP.getString(FILENAME + i, ""), desksSP.getString(FILEURL + i, ""), desksSP.getString(FILETYPE + i, ""), desksSP.getString(FILESAVEPATH + i, ""));
				downloadItem.setlDownloadSize(desksSP.getLong(FILEDOWNLOADSIZE + i, 0));
				downloadItem.setlFileSize(desksSP.getLong(FILESIZE + i, 0));
				downloadItem.setnProgress(desksSP.getInt(DOWNLOADNUM + i, 0));
				downloadItem.setnState(desksSP.getInt(FILESTATE + i, 0));
				// Records i, the suffix under which this item's keys are stored.
				downloadItem.setnIndex(i);
				
				// state 2: download finished; a size of 0 is a download not started yet
				if(downloadItem.getlFileSize() != 0 && downloadItem.getlFileSize() == downloadItem.getlDownloadSize()) {
					downloadItem.setnState(2);
				}
				
				// For finished items whose file exists, both sizes are replaced by the real file
				// length. The path is the save path and file name joined with no separator added,
				// e.g. "/sdcard/dl/" + "a.apk".
				if(downloadItem.getnState() == 2) {
					File file = new File(desksSP.getString(FILESAVEPATH + i, "") + desksSP.getString(FILENAME + i, ""));
					if(file.exists()) {
						downloadItem.setlFileSize(file.length());
						downloadItem.setlDownloadSize(file.length());
					}
				}
				
				// Items are added straight into the singleton, so the returned list is the shared
				// one and any change a caller makes to it alters what later calls return.
				DownloadList.getInstance().getListDownloadItems().add(downloadItem);
			}
		}
		
		return DownloadList.getInstance().getListDownloadItems();
	}
	
	public static void saveFileList(List<Map<String, Object>> listFiles,
			Context context, String strFileName) {
		// Slashes become underscores because SharedPreferences rejects file names that contain a
		// path separator; getFileList applies the same mapping, so "a/b" reaches the file "a_b"
		// from both sides.
		SharedPreferences desksSP = context.getSharedPreferences(strFileName.replace('/', '_'), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		// The count is committed before any item, and each loop pass then commits that item's keys
		// through the same editor.
		editor.putInt(FILENUM, listFiles.size());
		editor.commit();

		for (int i = 0; i < listFiles.size(); i++) {
			Map<String, Object> map = listFiles.get(i);

			// Input maps use the keys "filename", "action", "filetype", "filesize" and
			// FILEINPUTDIR, and getFileList returns maps with those same keys; every value is cast
			// to String.
			editor.putString(FILENAME + i, (String)map.get("filename"));
			editor.putString(FILEINPUTDIR + i, (String)map.get(FILEINPUTDIR));
			editor.putString(FILEACTION + i, (String)map.get("action"));
			editor.putString(FILETYPE + i, (String)map.get("filetype"));
			// Here FILESIZE holds a String, while saveDownloadItems stores a long under the same
			// key name, but in the per-user file.
			editor.putString(FILESIZE + i, (String)map.get("filesize"));

			editor.commit();
		}
	}
	
	public static List<Map<String, Object>> getFileList(Context context, String strFileName) {
		strFileName = strFileName.replace('/', '_');
		List<Map<String, Object>> listFiles = new ArrayList<Map<String, Object>>();
		
		SharedPreferences desksSP = context.getSharedPreferences(strFileName, Context.MODE_PRIVATE);
		int nLength = desksSP.getInt(FILENUM, 0);
		
		for (int i = 0; i < nLength; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// filetime is never stored, so it always comes back as an empty string.
			map.put("filetime", "");
			map.put("filename", desksSP.getString(FILENAME + i, ""));
			map.put(FILEINPUTDIR, desksSP.getString(FILEINPUTDIR + i, ""));
			map.put("action", desksSP.getString(FILEACTION + i, ""));
			map.put("filetype", desksSP.getString(FILETYPE + i,""));
			map.put("filesize", desksSP.getString(FILESIZE + i, ""));
			listFiles.add(map);
		}
		
		return listFiles;
	}
	
	public static void saveUserList(Context context, List<Map<String, Object>> users) {
		// Users go to the userList file: USERNUM holds the count, and each user has a name, a
		// password and a remberpwd value under keys suffixed with its index.
		SharedPreferences desksSP = context.getSharedPreferences(USER_LIST, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		editor.putInt(SaveInfo.USERNUM, users.size());
		editor.commit();

		for (int i = 0; i < users.size(); i++) {
			Map<String, Object> map = users.get(i);
			// The input maps use the keys username, password and remberpwd, which getUserList also
			// uses for the maps it returns; each value is cast to String.
			editor.putString(SaveInfo.SWITCH_USER_NAME + i, (String) map.get("username"));
			editor.putString(SaveInfo.SWITCH_USER_PWD + i, (String) map.get("password"));
			editor.putString(SaveInfo.SWITCH_USER_REM + i, (String) map.get("remberpwd"));
			editor.commit();
		}
	}
	
	public static List<Map<String, Object>> getUserList(Context context) {
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		SharedPreferences userListSp = context.getSharedPreferences(USER_LIST, Context.MODE_PRIVATE);
		int nSize = userListSp.getInt(SaveInfo.USERNUM, 0);

		// Users at or beyond the saved count are ignored, and missing fields read as empty
		// strings.
		for (int i = 0; i < nSize; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("username", userListSp.getString(SaveInfo.SWITCH_USER_NAME + i, ""));
			map.put("password", userListSp.getString(SaveInfo.SWITCH_USER_PWD + i, ""));
			map.put("remberpwd", userListSp.getString(SaveInfo.SWITCH_USER_REM + i, ""));
			users.add(map);
		}
		
		return users;
	}
	
	public static void saveLaucherAd(List<com.lornelia.entities.Launcher> launchers, Context context) {
		Log.d("BY", "SaveInfo-->saveLaucherAd = " + launchers.size());
		SharedPreferences desksSP = context.getSharedPreferences(LAUNCHERFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		int nLength = launchers.size();
		// The count is committed first, and then each launcher's nine fields are committed per
		// index through the same editor.
		editor.putInt(LAUNCHERNUM, nLength);
		editor.commit();
		
		for (int i = 0; i < nLength; i++) {
			com.lornelia.entities.Launcher launcher = launchers.get(i);
			editor.putString((LAUNCHERID + i), launcher.getStrId());
			editor.putString((LAUNCHERRTIME + i), launcher.getStrRtime());
			editor.putString((LAUNCHERETIME + i), launcher.getStrEtime());
			editor.putString((LAUNCHERACTION + i), launcher.getStrAction());
			editor.putString((LAUNCHERACTIONURL + i), launcher.getStrActionUrl());
			editor.putString((LAUNCHERTYPE + i), launcher.getStrTpye());
			editor.putString((LAUNCHERSHOWTIME + i), launcher.getStrShowTime());
			editor.putString((LAUNCHERSKIP + i), launcher.getStrSkip());
			editor.putString((LAUNCHERNAME + i), launcher.getStrName());
			editor.commit();
		}
	}
	
	public static List<com.lornelia.entities.Launcher> getLauncherAd(Context context) {
		
		SharedPreferences desksSP = context.getSharedPreferences(LAUNCHERFILE, Context.MODE_PRIVATE);
		// Entries beyond LAUNCHERNUM are ignored, and each Launcher is built fresh from its
		// indexed keys, with unsaved fields read as empty strings.
		int nLength = desksSP.getInt(LAUNCHERNUM, 0);
		List<com.lornelia.entities.Launcher> launchers = new ArrayList<com.lornelia.entities.Launcher>();
		for (int i = 0; i < nLength; i++) {
			com.lornelia.entities.Launcher launcher = new com.lornelia.entities.Launcher();
			
			launcher.setStrId(desksSP.getString(LAUNCHERID + i, ""));
			launcher.setStrRtime(desksSP.getString(LAUNCHERRTIME + i, ""));
			launcher.setStrEtime(desksSP.getString(LAUNCHERETIME + i, ""));
			launcher.setStrAction(desksSP.getString(LAUNCHERACTION + i, ""));
			launcher.setStrActionUrl(desksSP.getString(LAUNCHERACTIONURL + i, ""));
			launcher.setStrTpye(desksSP.getString(LAUNCHERTYPE + i, ""));
			launcher.setStrShowTime(desksSP.getString(LAUNCHERSHOWTIME + i, ""));
			launcher.setStrSkip(desksSP.getString(LAUNCHERSKIP + i, ""));
			launcher.setStrName(desksSP.getString(LAUNCHERNAME + i, ""));
			
			launchers.add(launcher);
		}
		Log.d("BY", "SaveInfo-->getLauncherAd = " + launchers.size());
		
		return launchers;
	}

}
