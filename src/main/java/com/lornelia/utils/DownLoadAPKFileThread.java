package com.lornelia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

/**
 * Downloads a plug-in app's APK (map "apppath") to <filesDir>/<package>.apk. Posts what=9 with
 * arg1 = percent (100 once complete) and what=10 on failure, both with arg2 = the app's position.
 * The app's "downloadstate" is 1 from the start; the screen resets it when the download ends.
 */
public class DownLoadAPKFileThread extends DownLoadFileThread {

	private final Map<String, Object> map;
	private int nPosition;
	private volatile boolean bOver = false;

	public DownLoadAPKFileThread(Map<String, Object> map, int nPosition, Context context, Handler handler) {
		super((String) map.get("apppath"), map.get("package") + ".apk",
				context.getFilesDir().getAbsolutePath(), handler);
		this.map = map;
		this.nPosition = nPosition;
		map.put("downloadstate", SaveApp.STATE_ON);	// downloading
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public boolean isbOver() {
		return bOver;
	}

	// A rebuilt list hands the download its new row and handler.
	public synchronized void setDownloadUI(int nPosition, Handler handler) {
		this.nPosition = nPosition;
		this.handler = handler;
	}

	@Override
	protected synchronized void sendMsg(int what, int arg1) {
		if (what == MSG_FAILED || arg1 == 100) {
			bOver = true;
		}
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = nPosition;
			handler.sendMessage(msg);
		}
	}
}
