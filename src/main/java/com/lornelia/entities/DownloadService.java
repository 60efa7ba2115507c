/*
 * Started-only service, since onBind returns null. On each start request it launches every
 * DownloadList item that is in STATE_LOADING but has no worker thread, and it stops itself when no
 * item is loading.
 */
package com.lornelia.entities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		boolean bFinish = true;
		for(int i = 0; i < DownloadList.getInstance().getListDownloadItems().size(); i++){
			if(DownloadList.getInstance().getListDownloadItems().get(i).getnState() == DownloadItem.STATE_LOADING){
				// Loading items that already have a thread are counted but not started again.
				if (DownloadList.getInstance().getListDownloadItems().get(i).getDownLoadFileThread() == null) {
					DownloadList.getInstance().getListDownloadItems().get(i).start(this);
				}				
				bFinish = false;
			}
		}
		if (bFinish) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
