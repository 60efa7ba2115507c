/*
 * Holds the state of one download and starts or stops its worker. start sets STATE_LOADING and
 * launches a DownLoadFileThread. That thread reads the URL, path and name from this object and
 * writes back file size, downloaded size and progress. pause sets STATE_PAUSE and tells the thread
 * to stop. The thread re-reads nState on every chunk and posts messages tagged with nIndex to the
 * handler, so the UI reads progress from this shared object.
 */
package com.lornelia.entities;

import android.content.Context;
import android.os.Handler;

//下载数据结构
public class DownloadItem {
	public static final int STATE_LOADING = 0;
	public static final int STATE_PAUSE = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_FAILED = 3;
	
	/**
	 * Sent as arg1 of progress messages so the handler can tell which item changed.
	 */
	private int nIndex;	
	private long lFileSize = 0;
	private long lDownloadSize = 0;
	private int nProgress;
	/**
	 * Starts at 0, which equals STATE_LOADING, so DownloadService treats a new item as one to
	 * start.
	 */
	private int nState = 0;
	private String strFileName;
	private String strFileType;
	private String strSaveFatherPath;
	private String strDownloadURL;
	private DownLoadFileThread downLoadFileThread;
	/**
	 * May be null; the thread checks before each message and skips notifying.
	 */
	private Handler handler;
	
	public DownloadItem(String strFileName, String strDownloadURL, String strFileType, String strSaveFatherPath){
		this.strFileName = strFileName;
		this.strDownloadURL = strDownloadURL;
		this.strFileType = strFileType;
		this.strSaveFatherPath = strSaveFatherPath;		
	}
	
	public void pause(){
		nState = DownloadItem.STATE_PAUSE;
		// Both the state change and the flag end the thread's loop after its current read.
		// Dropping the reference lets DownloadService see no worker.
		if (downLoadFileThread != null) {
			downLoadFileThread.setbIsRunning(false);
			downLoadFileThread = null;
		}
	}
	
	public void start(Context context){
		nState = DownloadItem.STATE_LOADING;
		// A new thread is made on each call, since a Thread cannot be started twice.
		downLoadFileThread = new DownLoadFileThread(context, this);
		downLoadFileThread.start();
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getnIndex() {
		return nIndex;
	}

	public void setnIndex(int nIndex) {
		this.nIndex = nIndex;
	}

	public DownLoadFileThread getDownLoadFileThread() {
		return downLoadFileThread;
	}

	public void setDownLoadFileThread(DownLoadFileThread downLoadFileThread) {
		this.downLoadFileThread = downLoadFileThread;
	}

	public int getnState() {
		return nState;
	}

	public long getlDownloadSize() {
		return lDownloadSize;
	}

	public void setlDownloadSize(long lDownloadSize) {
		this.lDownloadSize = lDownloadSize;
	}
	
	
	public void setnState(int nState) {
		this.nState = nState;
	}

	public String getStrDownloadURL() {
		return strDownloadURL;
	}

	public void setStrDownloadURL(String strDownloadURL) {
		this.strDownloadURL = strDownloadURL;
	}

	public String getStrSaveFatherPath() {
		return strSaveFatherPath;
	}

	public void setStrSaveFatherPath(String strSaveFatherPath) {
		this.strSaveFatherPath = strSaveFatherPath;
	}

	public String getStrFileName() {
		return strFileName;
	}

	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}

	public String getStrFileType() {
		return strFileType;
	}

	public void setStrFileType(String strFileType) {
		this.strFileType = strFileType;
	}

	public int getnProgress() {
		return nProgress;
	}

	public void setnProgress(int nProgress) {
		this.nProgress = nProgress;
	}
	
	public long getlFileSize() {
		return lFileSize;
	}

	public void setlFileSize(long lFileSize) {
		this.lFileSize = lFileSize;
	}
}
