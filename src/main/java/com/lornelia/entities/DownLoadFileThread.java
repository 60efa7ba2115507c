/*
 * Downloads one DownloadItem's URL into its save directory with resume, writing sizes and progress
 * back into the item and sending handler messages. A first GET reads the content length, and the
 * length of any existing local file then decides whether the download is complete, must restart
 * after deleting an oversized file, or resumes with a Range header. The copy loop stops when the
 * stream ends, when the item leaves STATE_LOADING, or when another thread calls
 * setbIsRunning(false), hence the volatile flag. Messages use what 9 with the item's index for
 * progress, 10 for a file-creation failure and 2 for any other exception.
 */
package com.lornelia.entities;

import android.content.Context;
import android.os.Message;

import com.lornelia.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class DownLoadFileThread extends Thread {
	private volatile boolean bIsRunning = true;
	private DownloadItem downloadItem;
	Context context;
	/**
	 * Time of the last progress message. Starting at 0 makes the first chunk always send one.
	 */
	long lTimeBefore = 0;
	
	public DownLoadFileThread(Context context, DownloadItem downloadItem){		
		this.downloadItem = downloadItem;
	}
	
	public boolean isbIsRunning() {
		return bIsRunning;
	}
	public void setbIsRunning(boolean bIsRunning) {
		this.bIsRunning = bIsRunning;
	}
	public void run() {
		try {
			//获取文件大小
			String url = downloadItem.getStrDownloadURL();
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			long lFileSize = client.execute(get).getEntity().getContentLength();
			downloadItem.setlFileSize(lFileSize);
			
			Log.d("JP", "fike father path:"+downloadItem.getStrSaveFatherPath());
			Log.d("JP", "file path:"+downloadItem.getStrSaveFatherPath()+File.separator+downloadItem.getStrFileName());
			File myFileDir = new File(downloadItem.getStrSaveFatherPath());
			File myTempFile = new File(downloadItem.getStrSaveFatherPath()+File.separator+downloadItem.getStrFileName());
			//判断是否有该文件，并获取文件大小
			long lSize = 0;
	        if(myTempFile.exists()){
	        	lSize = myTempFile.length();
	        }
	        // A length of 0 skips this check. With a 1000-byte length, a 1000-byte local file is
	        // reported done, a 1200-byte file is deleted and restarted, and a 400-byte file
	        // resumes at byte 400.
	        if (downloadItem.getlFileSize() != 0) {
		        //判断文件是否下载完成
		        if(downloadItem.getlFileSize() == lSize){
		        	//已完成
		        	downloadItem.setnProgress(100);
		        	downloadItem.setlDownloadSize(downloadItem.getlFileSize());
					if(downloadItem.getHandler() != null){
						Message msg = downloadItem.getHandler().obtainMessage();
						msg.arg1 = downloadItem.getnIndex();
						msg.what = 9;
						downloadItem.getHandler().sendMessage(msg);
					}
					return;
		        }
		        else if(downloadItem.getlFileSize() < lSize){
		        	//文件有问题，删除该文件
		        	myTempFile.delete();
		        }
	        }			

			//创建文件
			try {
				if (!myFileDir.exists() || !myFileDir.isDirectory()) {
					myFileDir.mkdirs();
				}
				if(!myTempFile.exists()){
					myTempFile.createNewFile();
					// Needed because after the delete above, lSize still holds the old, larger
					// length.
					lSize = 0;
				}

			} catch (Exception e) {
				e.printStackTrace();
				//更新队列状态，并刷新界面
				downloadItem.setnState(DownloadItem.STATE_FAILED);
				if(downloadItem.getHandler() != null){
					Message msg = downloadItem.getHandler().obtainMessage();

					msg.what = 10;
					downloadItem.getHandler().sendMessage(msg);
				}
				return;
			}

			//http请求设置		
	    	Header header_size = new BasicHeader("Range", "bytes=" + lSize + "-" + downloadItem.getlFileSize());    
	    	Log.d("JP", "Download!!!!!!!!!bytes=" + lSize + "-" + downloadItem.getlFileSize());
			// The first request object is reused with this header for a second execute, so the
			// server sends only the missing bytes, for example bytes=400-1000.
			get.addHeader(header_size);
		
			// 获取文件流
			InputStream is = client.execute(get).getEntity().getContent();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
		
			//文件流写入文件与进度计算
			RandomAccessFile fos = new RandomAccessFile(myTempFile,"rw");
			// Starts writing after the bytes already on disk, so resumed data is appended.
			fos.seek(lSize);
	
			byte[] buf = new byte[1024];
			int numread;
			long downloadfilesize = 0;		
			// The read runs before the state checks, so a chunk read just after a pause is dropped
			// unwritten. The next resume starts from the file length and fetches it again.
			while (((numread = is.read(buf)) != -1) && (downloadItem.getnState() == DownloadItem.STATE_LOADING) && bIsRunning) {
				fos.write(buf, 0, numread);
				downloadfilesize += numread;
				long lDownloadSize = lSize + downloadfilesize;

				downloadItem.setlDownloadSize(lDownloadSize);
				// Uses the full length, so 250 of 1000 bytes gives 25. A content length of 0 makes
				// this division throw, which the outer catch turns into a pause.
				int nProgress = (int)((100 * lDownloadSize)/lFileSize);
				downloadItem.setnProgress(nProgress);

				//更新界面状态
				long lTimeCurrent = System.currentTimeMillis();
				// Item fields update on every chunk, but at most one message goes out per 500 ms.
				if (lTimeCurrent-lTimeBefore>500) {
					lTimeBefore = lTimeCurrent;
					if(downloadItem.getHandler() != null){
						Message msg = downloadItem.getHandler().obtainMessage();
						msg.arg1 = downloadItem.getnIndex();
						msg.what = 9;
						downloadItem.getHandler().sendMessage(msg);
					}
				}
			}
	
			//退出
			is.close();
			fos.close();
			// done only when the stream ended, not when the user paused or deleted the item
			if (numread != -1) {
				return;
			}
			// Reached only when the stream ended; it sends a final what 9 with the item's index.
			downloadItem.setnProgress(100);
			if(downloadItem.getHandler() != null){
				Message msg = downloadItem.getHandler().obtainMessage();
				msg.arg1 = downloadItem.getnIndex();
				msg.what = 9;
				downloadItem.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			//设置下载暂停，并通知界面
			downloadItem.setnState(DownloadItem.STATE_PAUSE);
			
			if(downloadItem.getHandler() != null){
				Message msg = downloadItem.getHandler().obtainMessage();
				msg.what = 2;
				downloadItem.getHandler().sendMessage(msg);
			}
		}
	}

}
