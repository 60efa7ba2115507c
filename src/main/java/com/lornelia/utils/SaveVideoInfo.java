/*
 * Keeps a list of played videos in the private SharedPreferences file named by PREFS_NAME. Each
 * entry's path, duration and current position are stored under keys suffixed with its list index,
 * and VIDEO_NUM holds the entry count. saveVideoList writes the count and then the entries, and
 * getVideoList reads the count and rebuilds one map per index. savePlayVideoItem overwrites a
 * single indexed slot without changing the count. Plain string get and set helpers use the same
 * file.
 */
package com.lornelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveVideoInfo {
	
	public static final String PREFS_NAME="PlayedVideos";
	
	public static final String VIDEO_PATH="videoPath";
	public static final String VIDEO_CURRENT_POSITION="videoCurrentPosition";
	public static final String VIDEO_DURATION="videoDuration";
	public static final String VIDEO_NUM="videoNum";
	
	public static void saveStringInfo(String strName, String strValue, Context activity) {
		// commit() writes synchronously, so the value is on disk when this returns.
		SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(strName, strValue);
		editor.commit();
	}
	
	public static String getStringValue(String strName, Context activity) {
		SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
        // A key that was never saved yields "" rather than null.
        String strValue = sp.getString(strName, "");  
        return strValue;
	}
	
	public static void savePlayVideoItem(Map<String, String> map, int nIndex, Context context)
	{
		SharedPreferences desksSP = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = desksSP.edit();
        
        // Keys are the field name plus the index, so index 2 writes "videoPath2", "videoDuration2"
        // and "videoCurrentPosition2"; the slot is only read back if its index is below the stored
        // count.
        editor.putString(VIDEO_PATH + nIndex, map.get(VIDEO_PATH));
        editor.putString(VIDEO_DURATION + nIndex, map.get(VIDEO_DURATION));
        editor.putString(VIDEO_CURRENT_POSITION + nIndex, map.get(VIDEO_CURRENT_POSITION));
        
        editor.commit();
	}
	
	public static void saveVideoList(List<Map<String, String>> videos, Context context)
	{
		SharedPreferences desksSP = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = desksSP.edit();
        // The count is stored as a decimal string, so 3 videos store "3"; getVideoList parses it
        // back.
        editor.putString(VIDEO_NUM, videos.size() + "");
        editor.commit();
        // Slots above the new size that were left by a longer earlier list stay in the file, but
        // getVideoList never reads them because the count bounds its loop.
        for(int i=0; i<videos.size(); i++)
        {
        	Map<String, String> map = videos.get(i);
	        editor.putString(VIDEO_PATH + i, map.get(VIDEO_PATH));
	        editor.putString(VIDEO_CURRENT_POSITION + i, map.get(VIDEO_CURRENT_POSITION));
	        editor.putString(VIDEO_DURATION + i, map.get(VIDEO_DURATION));
	        editor.commit();
        }
        
	}

	public static List<Map<String, String>> getVideoList(Context context)
	{
		List<Map<String, String>> listFiles = new ArrayList<Map<String, String>>();
		SharedPreferences filesSP = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
        // With no saved count the default "0" gives an empty list.
        int nFileNum = Integer.parseInt(filesSP.getString(VIDEO_NUM,"0"));
        
        for(int i=0; i<nFileNum; i++)
        {
        	Map<String, String> map = new HashMap<String, String>();
        	// A slot key that is missing below the count comes back as "" in the map.
        	map.put(VIDEO_PATH, filesSP.getString(VIDEO_PATH + i, ""));
        	map.put(VIDEO_CURRENT_POSITION, filesSP.getString(VIDEO_CURRENT_POSITION + i, ""));
        	map.put(VIDEO_DURATION, filesSP.getString(VIDEO_DURATION + i, ""));
        	listFiles.add(map);
        }
        
        return listFiles;
	}
}
