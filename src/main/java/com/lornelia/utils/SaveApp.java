/*
 * Persists a list of app records in the app_list SharedPreferences file, flattening each record's
 * map into keys made of a field name plus its index, e.g. "name3". saveAppItems writes one record
 * at a time, saveAppCount stores how many records exist, and getAppList reads indices 0 up to that
 * count minus one back into new maps. The count is saved separately from the records, and
 * getAppList reads nothing beyond it.
 */
package com.lornelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveApp {
	
	public final static String APP_ID = "id";
	public final static String APP_NAME = "name";
	public final static String APP_INFO = "info";
	public final static String APP_TIME = "ctime";
	public final static String APP_SIZE = "appsize";
	public final static String APP_PACKAGE = "package";
	public final static String APP_VERSION_NAME = "versionName";
	public final static String APP_VERSION_CODE = "appver";
	public final static String APP_PATH = "apppath";
	public final static String APP_ICON_IMAGE = "icodata";
	public final static String APP_IMAGE_TYPE = "icotype";
	public final static String APP_DOWNLOAD_STATE = "downloadstate";
	public final static String APP_COUNT = "appcount";
	
	private final static String MSG_PREFS_NAME = "app_list";
	
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_INSTALLED = 2;
	
	/**
	 * Overwritten with the stored count by each getAppCount call, including the one getAppList
	 * makes.
	 */
	public static int nAppCount = 0;
	
	public static void saveAppItems(Map<String, Object> map, int nIndex, Context context) {
		SharedPreferences desksSP = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		
		// Each value is cast to String, so a non-String map value throws ClassCastException; a
		// missing key yields null, and putString with null removes that key.
		editor.putString(APP_NAME + nIndex, (String)map.get(APP_NAME));
		editor.putString(APP_ID + nIndex, (String)map.get(APP_ID));
		editor.putString(APP_INFO + nIndex, (String)map.get(APP_INFO));
		editor.putString(APP_TIME + nIndex, (String)map.get(APP_TIME));
		editor.putString(APP_PATH + nIndex, (String)map.get(APP_PATH));
		editor.putString(APP_SIZE + nIndex, (String)map.get(APP_SIZE));
		editor.putString(APP_PACKAGE + nIndex, (String)map.get(APP_PACKAGE));
		editor.putString(APP_VERSION_NAME + nIndex, (String)map.get(APP_VERSION_NAME));
		editor.putString(APP_VERSION_CODE + nIndex, (String)map.get(APP_VERSION_CODE));
		editor.putString(APP_ICON_IMAGE + nIndex, (String)map.get(APP_ICON_IMAGE));
		editor.putString(APP_IMAGE_TYPE + nIndex, (String)map.get(APP_IMAGE_TYPE));
		
		// commit writes synchronously and blocks the calling thread until the file is saved.
		editor.commit();
	}
	
	public static List<Map<String, Object>> getAppList(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		List<Map<String, Object>> listMsgs = new ArrayList<Map<String, Object>>();
		
		// Records at or beyond the stored count are ignored even if their keys exist, and fields
		// that were never saved come back as empty strings.
		int nMsgCount = getAppCount(context);
		for (int i = 0; i < nMsgCount; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put(APP_ID, sp.getString(APP_ID + i, ""));
			map.put(APP_NAME, sp.getString(APP_NAME + i, ""));
			map.put(APP_INFO, sp.getString(APP_INFO + i, ""));	
			map.put(APP_PATH, sp.getString(APP_PATH + i, ""));
			map.put(APP_PACKAGE, sp.getString(APP_PACKAGE + i, ""));
			map.put(APP_VERSION_CODE, sp.getString(APP_VERSION_CODE + i, ""));
			map.put(APP_ICON_IMAGE, sp.getString(APP_ICON_IMAGE + i, ""));
			map.put(APP_TIME, sp.getString(APP_TIME + i, ""));	
			map.put(APP_SIZE, sp.getString(APP_SIZE + i, ""));
			map.put(APP_VERSION_NAME, sp.getString(APP_VERSION_NAME + i, ""));
			map.put(APP_IMAGE_TYPE, sp.getString(APP_IMAGE_TYPE + i, ""));
			// Download state is not persisted, so every loaded record starts as STATE_OFF.
			map.put(APP_DOWNLOAD_STATE, STATE_OFF);
			
			listMsgs.add(map);
		}
		
		return listMsgs;
	}
	
	public static void saveAppCount(int nMsgCount, Context context) {
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(APP_COUNT, nMsgCount);
		editor.commit();
	}
	
	public static int getAppCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		nAppCount = sp.getInt(APP_COUNT, 0);
		return nAppCount;
	}
}
