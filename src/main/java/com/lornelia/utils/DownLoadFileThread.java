package com.lornelia.utils;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to strDir/strFileName. Posts what=9 (what=60 for the launcher's download) with
 * arg1 = percent; 100 is sent once, after the whole file is in place. Any failure posts what=10.
 * The body goes to a temporary file of its own first, so a partial download never stands as the
 * file, and two downloads of one file at once (the portrait after a login) don't spoil each other.
 */
public class DownLoadFileThread extends Thread {

	public static final int MSG_PROGRESS = 9;
	public static final int MSG_LAUNCHER_PROGRESS = 60;
	public static final int MSG_FAILED = 10;

	private final String strUrl;
	private final String strFileName;
	private final String strDir;
	protected Handler handler;
	private final int nProgressWhat;

	public DownLoadFileThread(String strUrl, String strFileName, String strDir, Handler handler) {
		this(strUrl, strFileName, strDir, handler, MSG_PROGRESS);
	}

	// strFrom names the caller ("launcherActivity"); its progress comes as what=60.
	public DownLoadFileThread(String strFrom, String strUrl, String strFileName, String strDir, Handler handler) {
		this(strUrl, strFileName, strDir, handler, MSG_LAUNCHER_PROGRESS);
	}

	private DownLoadFileThread(String strUrl, String strFileName, String strDir, Handler handler, int nProgressWhat) {
		this.strUrl = strUrl;
		this.strFileName = strFileName;
		this.strDir = strDir;
		this.handler = handler;
		this.nProgressWhat = nProgressWhat;
	}

	@Override
	public void run() {
		File dir = new File(strDir);
		File file = new File(dir, strFileName);
		File tempFile = new File(dir, strFileName + "." + getId() + ".tmp");
		HttpURLConnection conn = null;
		try {
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("http " + conn.getResponseCode());
			}
			long lFileSize = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tempFile);
			try {
				byte[] buf = new byte[8192];
				int nRead;
				long lDownloadSize = 0;
				int nLastProgress = -1;
				while ((nRead = is.read(buf)) != -1) {
					os.write(buf, 0, nRead);
					lDownloadSize += nRead;
					if (lFileSize > 0) {
						int nProgress = (int) (lDownloadSize * 100 / lFileSize);
						if (nProgress != nLastProgress && nProgress < 100) {
							nLastProgress = nProgress;
							sendMsg(nProgressWhat, nProgress);
						}
					}
				}
				if (lFileSize > 0 && lDownloadSize != lFileSize) {
					throw new RuntimeException("incomplete " + lDownloadSize + "/" + lFileSize);
				}
			} finally {
				os.close();
				is.close();
			}
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new RuntimeException("rename failed: " + file);
			}
			Log.d("BY", "DownLoadFileThread-->done " + file);
			sendMsg(nProgressWhat, 100);
		} catch (Exception e) {
			Log.d("BY", "DownLoadFileThread-->failed " + strUrl + " : " + e);
			tempFile.delete();
			sendMsg(MSG_FAILED, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	protected synchronized void sendMsg(int what, int arg1) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.arg1 = arg1;
			handler.sendMessage(msg);
		}
	}
}
