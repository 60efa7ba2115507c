/*
 * Shows a startup ad before the main screen. On create it loads the saved ad list and either plays
 * one local video or shows a timed series of local images, and falls back to a built-in default
 * image. Worker threads drive the carousel and a one-second countdown by posting messages 58 and
 * 59 to the shared handler. The fields nShowTime, nRun and bTimeRun are written from both sides
 * and tell each thread when to stop. Leaving through gotoMainActivity starts a background fetch
 * whose reply, message 51, may download and unzip a new ad package and save its parsed info.xml
 * for the next launch.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.lornelia.broadcastreceiver.Utils;
import com.lornelia.entities.Launcher;
import com.lornelia.utils.ChannelUtil;
import com.lornelia.utils.CustomActivityOnCrash;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.DLVideoView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 启动界面
 *
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener {
	//图片view
	private ImageView imgLauncher;
	//视频view
	private DLVideoView videoLauncher;
	/**
	 * Set up only for the video ad, marked inactive and invisible before it is attached to the
	 * video view.
	 */
	MediaController mediaController;
	//跳过view
	private Button btnSkip;
	//视频播放停止的位置
	private int currentPositon;
	//广告zip文件名
	private final String zipFileName = "ad.zip";
	/**
	 * Target of the ad zip download, assigned on the download thread each time downloadLauncher
	 * runs; UnZipFolder reopens the same path by name rather than through this field.
	 */
	private File zipFile;
	//广告压缩包存放路径
	private String strParentPath = "";
	//广告服务器返回的url
	private String strLauncherUrl;
	//广告图片的显示时间
	private volatile int nShowTime = 0;
	//广告时间控制线程运行值
	private volatile int nRun = 0;
	//广告时间控制线程的条件值
	private int NRUNMAX = 1000;
	//广告服务器返回的时间
	private String strAdCtime = "";
	//点击的广告实例
	private Launcher actionLauncher = null;
	//当前的广告实例
	private Launcher skipLauncher = null;
	
	//是否是从网页返回的标志
	private boolean bBackFromWeb = false;
	//控制视频停止或播放 时间的标志
	private volatile boolean bTimeRun = true;
	//是否是视频广告的标志
	private boolean bIsVideo = false;
	//是否改变时间的标志
	private boolean bIsTimeChange = true;

	/**
	 * Order matters at the end: strParentPath must be set before showLauncher, because every ad
	 * file, the zip and info.xml are resolved under files/launcher. initView must bind the views
	 * that showLauncher immediately shows, hides and starts counting on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_launcher);
		
		//设置页面渠道统计
		MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this,"YOUR_UMENG_APPKEY",
				ChannelUtil.getChannel(this));
		// Analytics are started with the channel returned by ChannelUtil, so events carry that
		// channel.
		MobclickAgent.startWithConfigure(config);
		//初始化推送
		initPushMessage();
		//加载屏幕信息
		DLUtils.initScreenSize(this);
		//crash捕获
		CustomActivityOnCrash.install(this);
		
		strParentPath = getFilesDir().getAbsolutePath() + "/launcher";
		
		initView();
		showLauncher();
	}
	
	/**
	 * Acts only after a 59 'click' message has set bBackFromWeb, so the first resume after
	 * onCreate does nothing. For a video the state is toggled: if it is still playing it is paused
	 * and the countdown stopped, otherwise playback resumes at currentPositon (milliseconds saved
	 * in dealActionClick). For images there is nothing to resume, so returning from the web page
	 * ends the carousel and leaves for the main screen.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		//判断是否从网页返回
		if(bBackFromWeb){
			if(bIsVideo){
				if(videoLauncher.isPlaying()){
					Log.d("BY", "LauncherActivity-->VIDEO PAUSE...");
					videoLauncher.pause();
					bTimeRun = false;
					//返回后再点不改变时间值
					bIsTimeChange = true;
				}else{
					Log.d("BY", "LauncherActivity-->VIDEO RESUME...");
					videoLauncher.resume();
					videoLauncher.seekTo(currentPositon);
					videoLauncher.start();
					// bIsTimeChange false keeps the remaining seconds if the prepared listener
					// fires again, instead of resetting nShowTime to the full video length.
					bTimeRun = true;
					//返回后再点要改变时间值
					bIsTimeChange = false;
				}
				
			}else{
				// NRUNMAX pushes nRun past any list length, so the carousel loop stops and skips
				// its closing 59 null message; nShowTime 0 ends the countdown loop at its next
				// check.
				nRun = NRUNMAX;
				nShowTime = 0;
				gotoMainActivity();
				//返回后点击图片 不改变时间值
				bIsTimeChange = true;
			}
		}
	}
	
	/**
	 * Image clicks arrive through onClick, but the video view gets a touch listener instead;
	 * returning false lets the video view still handle the touch itself.
	 */
	@Override
	public void initView() {
		super.initView();
		
		imgLauncher = (ImageView)findViewById(R.id.launcher_screen_img);
		videoLauncher = (DLVideoView)findViewById(R.id.launcher_screen_video);
		btnSkip = (Button)findViewById(R.id.launcher_screen_skip);
		
		imgLauncher.setOnClickListener(this);
		btnSkip.setOnClickListener(this);
		
		videoLauncher.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Log.d("BY", "LauncherActivity-->VIDEO ONTOUCH...");
				dealActionClick();
				return false;
			}
		});
	}
	
	/**
	 * The skip button only leaves while it is clickable; setTimeSkip turns clickability off when
	 * the current ad has skip '0', so a countdown-only button does nothing here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//点击广告事件显示网页
		case R.id.launcher_screen_img:
			
			dealActionClick();
			break;
		//点击跳过进入主界面
		case R.id.launcher_screen_skip:
			
			// bTimeRun false ends the countdown thread's loop at its next check.
			if(videoLauncher.isPlaying()){
				videoLauncher.stopPlayback();
				bTimeRun = false;
			}
			
			gotoMainActivity();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Does nothing unless the current ad has an action, since actionLauncher is set only for
	 * action '1' or '2'. Action '1' posts a 59 'click' message, which makes the handler stop the
	 * carousel and countdown and tells onResume to react on return, then opens actionUrl in
	 * WebViewActivity. Action '2' downloads actionUrl as LAUNCHER_AD.apk into the files folder,
	 * and the handler offers installation at progress 100. Either way a 'click' statistic is sent
	 * for the ad id.
	 */
	private void dealActionClick(){
		
		//网页显示
		if(actionLauncher != null){
			
			Log.d("BY","actionLauncher.action = "+actionLauncher.getStrAction()+
					"dfdfdfd = "+ actionLauncher.getStrActionUrl());
			if(actionLauncher.getStrAction().equals("1")){
				
				Log.d("BY", "跳转 = " + actionLauncher.getStrActionUrl());
				if(bIsVideo && videoLauncher.isPlaying()){
					videoLauncher.pause();
					//保存当前播放的位置
					currentPositon = videoLauncher.getCurrentPosition();
				}
				
				//显示网页不继续默认时间显示
				if(handler != null){
					Message msg = handler.obtainMessage();
					msg.what = 59;
					msg.obj = "click";
					handler.sendMessage(msg);
				}
				
				Intent mIntent = new Intent(this,WebViewActivity.class);
				mIntent.putExtra("url", actionLauncher.getStrActionUrl());
				mIntent.putExtra("action", "get");
				startActivity(mIntent);
				
			//下载更新版本	
			}else if(actionLauncher.getStrAction().equals("2")){
				
				//弹出toast，显示下载中
				new Toast(this);
				Toast.makeText(this, getString(R.string.launcher_downloading),Toast.LENGTH_LONG).show();
				
				DownLoadFileThread mThread = new DownLoadFileThread("launcherActivity",
						actionLauncher.getStrActionUrl(),"LAUNCHER_AD.apk",
						getFilesDir().getAbsolutePath(),handler);// the app's own folder, as for the plug-ins
				mThread.start();
			}
			//统计广告的点击状态
			statisticsAdThread(actionLauncher.getStrId(),"click");
		}
	}
	
	/**
	 * Picks the display mode from the saved list. An empty list shows the default image for 3
	 * seconds. A list of exactly one 'mp4' entry plays that video. A list whose first entry is
	 * 'jpg' runs the carousel over every entry, whatever their own types. Anything else opens the
	 * main screen at once.
	 */
	private void showLauncher(){
		//获取广告信息
		final List<Launcher> launchers = SaveInfo.getLauncherAd(this);
		final int nLength = launchers.size();
		
		if(nLength == 0){
			
			videoLauncher.setVisibility(View.INVISIBLE);
			imgLauncher.setVisibility(View.VISIBLE);
			bIsVideo = false;
			
			imgLauncher.setBackgroundResource(R.drawable.default_ad_tv);
			// With 'default' as the tag, each tick sets the button to the remaining seconds and
			// the handler leaves once it reads nShowTime as 0.
			nShowTime = 3;
			timeChangeThread("default");
			
		}else{
			Log.d("BY","getLaunchers.size = "+nLength);
			//视频
			if(nLength == 1 && launchers.get(0).getStrTpye().equals("mp4")){
				
				videoLauncher.setVisibility(View.VISIBLE);
				imgLauncher.setVisibility(View.INVISIBLE);
				videoLauncher.requestFocus();
				bIsVideo = true;
				
				Launcher launcher = launchers.get(0);
				String url = strParentPath+File.separator+launcher.getStrName();
				Log.d("BY", "ACTION = "+launcher.getStrAction()+", actionUrl = "+launcher.getStrActionUrl());
				
				// 判断广告文件是否存在
				if(!isDeleteDeal(launcher)){
					String strId = launcher.getStrId();
					String strAction = launcher.getStrAction();
					// Here the display statistic is sent only after the file check passes, while
					// the image branch reports before checking.
					statisticsAdThread(strId,"display");
					
					//判断是否显示跳过
					if(launcher.getStrSkip().equals("1")){
						btnSkip.setFocusable(true);
					}else{
						btnSkip.setFocusable(false);
					}
					//判断是否设置事件
					if(strAction.equals("1") || strAction.equals("2")){
						videoLauncher.setClickable(true);
						actionLauncher = launcher;
					}else{
						actionLauncher =null;
					}
					
					mediaController = new MediaController(this);
					mediaController.setActivated(false);
					mediaController.setVisibility(View.INVISIBLE);
					videoLauncher.setMediaController(mediaController);
					videoLauncher.setVideoURI(Uri.parse(url));
					
					videoLauncher.requestFocus();
					videoLauncher.start();
					//开始播放时监听
					MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							
							//是否改变时间值
							if(bIsTimeChange){
								nShowTime = videoLauncher.getDuration()/1000;
							}
							timeChangeThread(null);
							
							Log.d("BY","VIDEOVIEW.TIME = "+nShowTime );
						}
					};
					videoLauncher.setOnPreparedListener(mPreparedListener);
					
					// Reaching the end of the video leaves for the main screen even if the
					// countdown still shows time left.
					MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							gotoMainActivity();
						}
					};
					videoLauncher.setOnCompletionListener(mOnCompletionListener);
					
					// skipLauncher drives setTimeSkip on each untagged countdown tick.
					skipLauncher = launcher;
				}
				
				//图片轮播
			}else if(nLength > 0 && launchers.get(0).getStrTpye().equals("jpg")){
				
				videoLauncher.setVisibility(View.INVISIBLE);
				imgLauncher.setVisibility(View.VISIBLE);
				imgLauncher.requestFocus();
				bIsVideo = false;
				
				String strId = launchers.get(0).getStrId();
				statisticsAdThread(strId,"display");
				
				//判断广告文件是否存在
				if(isDeleteDeal(launchers.get(0))){
					return;
				}
				// nShowTime becomes the total of all showtime values, with blanks counting as 0.
				// Example: showtimes '3', '' and '5' give 8 seconds, and the carousel then shows
				// the second image for 0 seconds. A non-numeric value throws NumberFormatException
				// here on the main thread.
				for (int i = 0; i < nLength; i++) {
					if(!launchers.get(i).getStrShowTime().equals("")){
						nShowTime += Integer.parseInt(launchers.get(i).getStrShowTime());
					}
				}
				
				// Each image is posted as a 59 message and then this thread sleeps for that
				// image's own showtime, so the images change on the main thread while the timing
				// stays here. nRun is both the index and the stop signal: a click or a return from
				// the web sets it to NRUNMAX. That ends the loop, and the nRun != NRUNMAX test
				// then suppresses the final null message that would open the main screen.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						while (nRun < nLength) {
							
							Launcher launcher = launchers.get(nRun);
							Log.d("BY","launchers.get(nRun) = "+launchers.get(nRun).getStrName());
							nRun++;
							
							//发送广告信息给handler进行处理
							Handler adHandler = handler;// onDestroy may null the field meanwhile
							if(adHandler != null){
								Message msg = adHandler.obtainMessage();
								msg.what = 59;
								msg.obj = launcher;
								adHandler.sendMessage(msg);
							}
							
							// This local shadows the field nShowTime, so the per-image sleep
							// leaves the shared countdown untouched.
							int nShowTime=0;
							if(!launcher.getStrShowTime().equals("")){
								nShowTime = Integer.parseInt(launcher.getStrShowTime());
							}
							//设置显示时间
							try {
								Thread.sleep(nShowTime * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						Handler adHandler = handler;
						if(adHandler != null){
							
							//轮播结束，进入主界面
							if(nRun != NRUNMAX){
								Message msg = adHandler.obtainMessage();
								msg.what = 59;
								msg.obj = null;
								adHandler.sendMessage(msg);
							}
						}
					}
				}).start();
				
				//开启广告显示时间倒计时
				timeChangeThread(null);
			}else{
				// This branch starts MainActivity without calling finish() and without the ad
				// fetch that gotoMainActivity begins.
				bIsVideo = false;
				Intent intent = new Intent(this,MainActivity.class);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * 处理广告文件是否存在的问题
	 */
	private boolean isDeleteDeal(Launcher launcher){
		
		// Returns true when the ad's file is missing from the launcher folder, after switching to
		// the default image with a 5-second 'default' countdown and leaving for the main screen at
		// once; callers then skip their own setup. downloadLauncher returns immediately while
		// strLauncherUrl is still null, which it is until a 51 reply has been handled.
		String strPath = strParentPath + File.separator 
				+ launcher.getStrName();
		File file = new File(strPath);
		if(!file.exists()){
			btnSkip.setVisibility(View.VISIBLE);
			videoLauncher.setVisibility(View.INVISIBLE);
			imgLauncher.setVisibility(View.VISIBLE);
			imgLauncher.setBackgroundResource(R.drawable.default_ad_tv);
			nShowTime = 5;
			timeChangeThread("default");
			if (launcher != null&&!launcher.equals("")) {
				downloadLauncher(strLauncherUrl);
				gotoMainActivity();
			}
			return true;
		}
		return false;
	}

	/**
	 * Countdown used by every mode. Each pass sleeps one second, posts message 58 tagged with
	 * object, then decrements nShowTime, so the label shows the value before the drop. The loop
	 * ends when nShowTime reaches 0 or bTimeRun turns false. Example: nShowTime 3 gives three
	 * ticks about a second apart, and the thread exits after the third decrement. Each call starts
	 * a new thread, so two overlapping calls decrement the same counter.
	 */
	private void timeChangeThread(final Object object){
		//计时器启动
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while(nShowTime > 0 && bTimeRun){
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
					
					//计时器消息传递
					Handler timeHandler = handler;// onDestroy may null the field meanwhile
					if(timeHandler != null){
						Message msg = timeHandler.obtainMessage();
						msg.what = 58;
						msg.obj = object;
						timeHandler.sendMessage(msg);
					}
					
					if(nShowTime > 0){
						nShowTime -= 1;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the main thread for each 59 message carrying a Launcher: that image becomes the
	 * current click target and skip source, and its file from the launcher folder is decoded as
	 * the background. Any failure, such as a missing file or a null action or skip value, lands in
	 * the catch, where nShowTime 0 ends the countdown while the carousel thread keeps its own
	 * timing.
	 */
	private void setImageAd(Launcher launcher){
		
		Log.d("BY", "setImageAd.launcher = "+launcher.getStrName());
		try
        {
			skipLauncher = launcher;
			
			Log.d("BY","ACTION = "+launcher.getStrAction());
			//判断此广告是否点击
			if(launcher.getStrAction().equals("1") || launcher.getStrAction().equals("2")){
				actionLauncher = launcher;
			}else{
				actionLauncher = null;
			}
			
			if(launcher.getStrSkip().equals("1")){
				btnSkip.setFocusable(true);
			}else{
				btnSkip.setFocusable(false);
			}
			
			String strFile = strParentPath + File.separator +launcher.getStrName();
			FileInputStream fis = new FileInputStream(new File(strFile));
			BufferedInputStream bis = new BufferedInputStream(fis);
			Bitmap bm = BitmapFactory.decodeStream(bis);
			// Closing the buffered stream also closes the FileInputStream beneath it.
			bis.close();
			imgLauncher.setBackgroundDrawable(new BitmapDrawable(bm));
			setTimeSkip(skipLauncher);
        	
        }catch (Exception e) {
        	e.printStackTrace();
        	Log.d("BY", "==========file not found======");
        	nShowTime = 0;
		}
	}
	
	/**
	 * Maps the ad's showtime and skip values to the button. No showtime with skip '0' hides it. A
	 * showtime with skip '0' shows the seconds but cannot be clicked. Skip '1' makes it clickable,
	 * labelled skip alone without a showtime or seconds plus skip with one. The seconds are the
	 * shared nShowTime total, not this ad's own showtime. Any skip value other than '0' or '1'
	 * leaves the button unchanged.
	 */
	private void setTimeSkip(Launcher skipLauncher){
		
		if(skipLauncher == null){
			btnSkip.setVisibility(View.INVISIBLE);
		}else{
			String strShowTime = skipLauncher.getStrShowTime();
			String strSkip = skipLauncher.getStrSkip();
			
			if(strShowTime.equals("") && strSkip.equals("0")){
				btnSkip.setVisibility(View.INVISIBLE);
				btnSkip.setClickable(false);
			}else if(!strShowTime.equals("") && strSkip.equals("0")){
				btnSkip.setVisibility(View.VISIBLE);
				btnSkip.setText(" "+nShowTime+"s ");
				btnSkip.setClickable(false);
			}else if(strShowTime.equals("") && strSkip.equals("1")){
				btnSkip.setVisibility(View.VISIBLE);
				btnSkip.setText(" "+getString(R.string.launcher_screen_skip)+" ");
				btnSkip.setClickable(true);
			}else if(!strShowTime.equals("") && strSkip.equals("1")){
				btnSkip.setVisibility(View.VISIBLE);
				btnSkip.setText(nShowTime+" "+getString(R.string.launcher_screen_skip));
				btnSkip.setClickable(true);
			}
		}
	}
	
	/**
	 * Handles the JSON reply from gotoMainActivity, which holds 'url' and 'rtime'. strLauncherUrl
	 * is kept even when no download follows. A download starts only when rtime is non-empty and
	 * differs from the saved 'ad_ctime'. A missing key throws JSONException, which is caught and
	 * ends the handling.
	 */
	private void handlerLauncher(String strLauncher){
		//判断广告信息是否正确
		if(strLauncher == null || strLauncher.equals("")){
			return;
		}
		//解析广告url、创建时间
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strLauncher);
			strLauncherUrl = jsonObject.getString("url");
			strAdCtime = jsonObject.getString("rtime");
			//判断服务器创建时间是否与本地时间一致
			if (!strAdCtime.equals("")
					&& !strAdCtime.equals(SaveInfo.getStringValue("ad_ctime", this))) {
				//广告信息有更新，则下载广告
				downloadLauncher(strLauncherUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the local ad package on a worker thread; only URLs starting with 'http' are
	 * fetched. The whole launcher folder is cleared first, so if the download then fails, the
	 * saved list still names files that no longer exist, and showLauncher meets that through
	 * isDeleteDeal.
	 */
	private void downloadLauncher(final String strLauncherUrl){
		Log.d("BY", "downloadLauncher.....strLauncherUrl = "+strLauncherUrl);
		if(strLauncherUrl == null ){
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				if(strLauncherUrl.startsWith("http")){
					Long filesize = 0L;
					try {
						File file = new File(strParentPath);
						DeleteFile(file);
						file.mkdirs();
						
						zipFile = new File(strParentPath
								+ File.separator + zipFileName);
						if (zipFile.exists()) {
							zipFile.delete();
						}
						zipFile.createNewFile();
						
						String url = strLauncherUrl;
						// Spaces are the only characters escaped; the rest of the URL is sent as
						// it is.
						if (url.contains(" ")) {
							url = url.replaceAll(" ", "%20");
						}
						
						HttpClient client = new DefaultHttpClient();
						HttpGet request = new HttpGet(url);
						
						HttpParams httpParam = request.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParam, 30 * 1000);// 设置请求超时30秒
						HttpConnectionParams.setSoTimeout(httpParam, 30 * 1000); // 设置等待数据超时30秒
						request.setParams(httpParam);

						// The first request is used only to read the content length; the same
						// request is then sent again with a Range header from 0 to that length,
						// and its body is what gets saved. Any failure, including a 30-second
						// connect or read timeout, ends in the catch with no retry.
						HttpResponse response = client.execute(request);
						response.setParams(httpParam);
						filesize = response.getEntity().getContentLength();
						Log.d("BY", "filesize: " + filesize);
						Header header_size = new BasicHeader("Range",
								"bytes=0-" + filesize);
						request.addHeader(header_size);

						response = client.execute(request);
						InputStream is = response.getEntity().getContent();
						if (is == null) {
							throw new RuntimeException("stream is null");
						}
						RandomAccessFile fos = new RandomAccessFile(zipFile,
								"rw");
						// The file was just created empty, so writing from offset 0 gives exactly
						// the downloaded bytes.
						fos.seek(0);
						byte[] buf = new byte[1024];
						int numread = 0;
						while ((numread = is.read(buf)) != -1) {
							fos.write(buf, 0, numread);
						}
						is.close();
						fos.close();
						Log.d("BY", "DOWNLOAD FINISH...");
						
						// Unpacking and parsing run on this same worker thread, so the new list is
						// saved from here rather than from the main thread.
						UnZipFolder();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
		
	}
	
	/**
	 * Deletes a file or folder tree, children first, since a folder must be empty to be deleted.
	 * listFiles returns null on an I/O error; that case and an empty folder both delete the folder
	 * directly. A path that does not exist is left alone.
	 */
	public void DeleteFile(File file) {

		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
					return;
				}
				for (int i = 0; i < files.length; i++) {
					DeleteFile(files[i]);
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Unpacks ad.zip into the launcher folder, then parses info.xml from it. Any exception stops
	 * the work and is ignored, so info.xml is not parsed and 'ad_ctime' stays unchanged.
	 */
	private void UnZipFolder(){

		if (zipFileName != null) {
			try {
				Log.d("BY", "begin unzip....");
				
				ZipInputStream inZip = new ZipInputStream(new FileInputStream(strParentPath
								+ File.separator + zipFileName));
				Log.d("BY", "unZipPath = "+strParentPath
								+ File.separator + zipFileName);
				ZipEntry zipEntry;
				String szName = "";
				
				while ((zipEntry = inZip.getNextEntry()) != null) {
					szName = zipEntry.getName();
					Log.d("BY", "szName = "+szName);
					
					// Folder entries only make sure the launcher folder exists; folders for nested
					// files are created per file below.
					if (zipEntry.isDirectory()) {

						// get the folder name
						szName = szName.substring(0, szName.length() - 1);
						File folder = new File(strParentPath);
						if (!folder.exists()) {
							folder.mkdirs();
						}

					} else {
						File file = new File(strParentPath
								+ File.separator + szName);
						// 跳过解压目录之外的条目
						if (!file.getCanonicalPath().startsWith(
								new File(strParentPath).getCanonicalPath() + File.separator)) {
							continue;
						}
						file.getParentFile().mkdirs();// a folder of the zip, kept inside by the check above
						file.createNewFile();
						
						// get the output stream of the file
						FileOutputStream out = new FileOutputStream(file);
						int len;
						byte[] buffer = new byte[1024];
						// read (len) bytes into buffer
						while ((len = inZip.read(buffer)) != -1) {
							// write (len) byte from buffer at the position 0
							out.write(buffer, 0, len);
							out.flush();
						}
						out.close();
					}
				}
				
				inZip.close();
				Log.d("BY", "unZip finished...");
				
				// info.xml is looked up directly under the launcher folder, so it must sit at the
				// top level of the archive.
				getInfoFromXml(strParentPath+"/info.xml");
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Builds the ad list from info.xml. Each index element carries id, rtime, etime, action and
	 * actionUrl, and each item inside it carries type, showtime and skip, with the file name as
	 * its text. Items copy their index's attributes, and items from every index go into one list
	 * in document order. Example: an index with id 7 and action 1 holding items a.jpg and b.jpg
	 * yields two launchers with id 7 and action 1. On success the list and strAdCtime are saved; a
	 * parse error or an unset list returns null and saves nothing.
	 */
	private List<Launcher> getInfoFromXml(String strFileName){
		
		List<Launcher> launchers = null;
		
		FileInputStream fis = null;
		try
        {
			File xmlFile = new File(strFileName);
			if(!xmlFile.exists()){
				Log.d("BY", "FILE NOT EXIST...");
				return null;
			}
        	fis = new FileInputStream(xmlFile);
			
        	XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(fis, "utf-8");
			int nEventType = xmlParser.getEventType();

			String strTag;
			Map<String, String> mapAttr = null;
			Launcher launcher = null;
			while (nEventType != XmlPullParser.END_DOCUMENT) {

				switch (nEventType) {

				case XmlPullParser.START_DOCUMENT:

					Log.d("BY", "START DOCUMENT...");
					launchers = new ArrayList<Launcher>();
					break;

				case XmlPullParser.START_TAG:
					// 判断当前读取到的标签
					strTag = xmlParser.getName();
					Log.d("BY", "startTag TAG = " + strTag);
					if (strTag.equals("index")) {

						mapAttr = new HashMap<String, String>();
						mapAttr.put("id",
								xmlParser.getAttributeValue("", "id"));
						mapAttr.put("rtime",
								xmlParser.getAttributeValue("", "rtime"));
						mapAttr.put("etime",
								xmlParser.getAttributeValue("", "etime"));
						mapAttr.put("action",
								xmlParser.getAttributeValue("", "action"));
						mapAttr.put("actionUrl",
								xmlParser.getAttributeValue("", "actionUrl"));
					} else {
						// Any start tag inside an index replaces the pending launcher, but only an
						// item gets fields; tags outside an index are ignored because mapAttr is
						// null there.
						if (mapAttr != null) {
							launcher = new Launcher();
							if (strTag.equals("item")) {
								//保存广告信息
								launcher.setStrId(mapAttr.get("id"));
								launcher.setStrRtime(mapAttr.get("rtime"));
								launcher.setStrEtime(mapAttr.get("etime"));
								launcher.setStrAction(mapAttr.get("action"));
								launcher.setStrActionUrl(mapAttr.get("actionUrl"));
								launcher.setStrTpye(xmlParser.getAttributeValue("", "type"));
								launcher.setStrShowTime(xmlParser.getAttributeValue("", "showtime"));
								launcher.setStrSkip(xmlParser.getAttributeValue("", "skip"));
								// Steps to the event right after the item start tag and takes its
								// text as the file name. For an empty item this step consumes the
								// end tag, so that launcher is never added and the next item
								// replaces it.
								xmlParser.next();
								launcher.setStrName(xmlParser.getText());
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// 判断当前读取到的标签
					String strTagName = xmlParser.getName();
					
					// Adding on the end tag, not the start tag, keeps a half-read item out of the
					// list.
					if(strTagName.equals("item")){
						if(launcher != null){
							launchers.add(launcher);
							launcher = null;
						}
					}else if(strTagName.equals("index")){
						
						// Clearing mapAttr at the end of an index stops later tags outside it from
						// creating launchers.
						if (mapAttr != null) {
							mapAttr = null;
						}
					}
					break;
				}
				// 继续读取下一个事件
				nEventType = xmlParser.next();
			}
        	
        }catch (Exception e) {
        	return null;// a list cut short is not kept as the ad
		}finally {
			// 关闭流
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		
		//解析后控制台打印结果
		if(launchers != null){
			for (int i = 0; i < launchers.size(); i++) {
				
				Launcher launcher = launchers.get(i);
				Log.d("BY","ID = "+launcher.getStrId()+",action = "+launcher.getStrAction()+
						", name = "+launcher.getStrName()+",showTime = "+launcher.getStrShowTime()
						+", url = "+launcher.getStrActionUrl());
			}
		}else{
			return null;
		}
		
		Log.d("BY", "analysis finish...");
		//存储xml到本地
		SaveInfo.saveLaucherAd(launchers,this);
		//存储广告创建时间到本地
		SaveInfo.saveStringInfo("ad_ctime", strAdCtime, this);
		
		return launchers;
	}
	
	/**
	 * Main-thread hub for every worker thread. 51 carries the ad server reply, and 58 is a
	 * countdown tick tagged 'default' or null. 59 carries the next image, the 'click' marker, or
	 * null for the end of the carousel. The download thread sends its progress and failure codes
	 * here too. onDestroy nulls this field, so threads read it into a local before posting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			//服务器返回的广告数据	
			case 51:
				
				String strLauncher = msg.obj.toString();
				handlerLauncher(strLauncher);
				break;
				//处理显示图片时时间跳转
			case 58:
				
				// Ticks tagged 'default' belong to the fallback image and leave once nShowTime
				// reads 0; isFinishing keeps a later tick from calling gotoMainActivity again once
				// leaving has begun. Untagged ticks just refresh the button from skipLauncher.
				if(msg.obj != null && msg.obj.toString().equals("default") &&
						btnSkip != null){
					if(nShowTime == 0 && !isFinishing()){
						gotoMainActivity();
					}
					btnSkip.setVisibility(View.VISIBLE);
					btnSkip.setText(" "+nShowTime+"s ");
					
				}else{
					
					setTimeSkip(skipLauncher);
				}
				break;
				//处理显示图片路由
			case 59:
				
				Log.d("BY", "LauncherActivity-->msg.obj = "+ msg.obj);
				//网页单击后不作处理
				bBackFromWeb = false;
				if (msg.obj == null) {
					gotoMainActivity();
					
				}else if (msg.obj.toString().equals("click")) {
					//单击广告后
					bBackFromWeb = true; 
					// NRUNMAX stops the carousel thread and its closing message; bTimeRun false
					// stops the countdown thread.
					nRun = NRUNMAX;
					bTimeRun = false;
				}else {
					
					Launcher launcher = (Launcher)msg.obj;
					setImageAd(launcher);
				}
				
				break;
			//apk更新提示	
			case DownLoadFileThread.MSG_LAUNCHER_PROGRESS:
				
				// arg1 is read as a percentage; only 100 starts installation of the file
				// downloaded by dealActionClick.
				if(msg.arg1 == 100){
					
					String archiveFilePath = getFilesDir().getAbsolutePath()+
							File.separator+"LAUNCHER_AD.apk";
					//启动安装
					startActivity(DLUtils.installAPKIntent(LauncherActivity.this,archiveFilePath));
				}
				break;
			case DownLoadFileThread.MSG_FAILED:
				
				Log.d("BY", "LAUNCHER DOWNLOAD APK FAILE...");
				break;

			default:
				break;
			}
		}
		
	};
	
	/**
	 * Leaves for MainActivity and finishes this one. It is reached from the skip button, video
	 * completion, the end of a countdown or carousel, a return from the web page and a missing ad
	 * file, and each call starts MainActivity. With a network, it first starts a background task
	 * that fetches the ad info, saves the public IP and uploads a stored crash message.
	 */
	private void gotoMainActivity(){
		
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		
		//获取公网ip
		if(NetWorkInfo.isNetworkConnected(LauncherActivity.this)){
			// kept here: onDestroy nulls the field right after finish(), and the ad reply comes later
			final Handler adHandler = handler;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// The reply goes to the captured handler as message 51, which onDestroy does
					// not remove, so handlerLauncher can still start a package download after this
					// activity has finished.
					String strResult = DLUtils.getADZip();
					Log.d("JP", "LauncherActivity-->strResult = " + strResult);
					if(adHandler != null){
						Message msg = adHandler.obtainMessage();
						msg.what = 51;
						msg.obj = strResult;
						adHandler.sendMessage(msg);
					}
					
					SystemClock.sleep(2000);
					
					//访问网络获取出口ip
					try{
						// A null or empty result keeps the previously saved 'valuePublicIp', and
						// any exception is ignored.
						String strIpResult = DLUtils.getUserAddressIP();
						if(strIpResult != null && !strIpResult.equals("")){
							SaveInfo.saveStringInfo("valuePublicIp", strIpResult,LauncherActivity.this);
						}
					}catch(Exception e){}
					
					SystemClock.sleep(2000);
					//up log
					if(!Log.bDebug){
						String strCrashMsg = SaveInfo.getStringValue("crash_msg",LauncherActivity.this);
						Log.d("BY", "strCrashMsg = "+strCrashMsg);
						if (!strCrashMsg.equals("")) {
							DLUtils.StatisticCrash(strCrashMsg,LauncherActivity.this);
						}
					}
				}
			}).start();
		}
		finish();
	}
	
	/**
	 * Starts the push service with the api_key meta-data value and registers a custom notification
	 * layout under builder id 1. Resource ids are looked up by name at runtime, and getIdentifier
	 * returns 0 for an unknown name. Notifications cancel when tapped and use the default sound
	 * and vibration. Any exception is ignored, so the launch goes on without push.
	 */
	private void initPushMessage(){
		Resources resource = this.getResources();
        String pkgName = getPackageName();
        try {
            // 使用android获取AndroidManifest中的自定义字段
        	PushManager.startWork(getApplicationContext(),
        			0, Utils.getMetaValue(this, "api_key"));
        	
        	//百度推送消息自定义
        	CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
        			getApplicationContext(), 
        			resource.getIdentifier("notification_custom_builder", "layout", pkgName),
        			resource.getIdentifier("notification_icon", "id", pkgName),
        			resource.getIdentifier("notification_title", "id", pkgName),
        			resource.getIdentifier("notification_text", "id", pkgName));
        	cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        	cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
        			| Notification.DEFAULT_VIBRATE);
        	cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        	cBuilder.setLayoutDrawable(resource.getIdentifier(
                    "simple_notification_icon", "drawable", pkgName));
        	PushManager.setNotificationBuilder(this, 1, cBuilder);
        } catch (Exception e) {
        }
	}
	
	/**
	 * Reports an ad event ('display' or 'click') for the given id on a worker thread. The saved
	 * user name is sent only when 'rem_password' is '1', otherwise an empty name; the result is
	 * only logged.
	 */
	private void statisticsAdThread(final String strId,final String strType){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String strResult;
				if(SaveInfo.getStringValue("rem_password", LauncherActivity.this).equals("1")){
					strResult = DLUtils.statisticsLauncherAd(
							SaveInfo.getStringValue("user_name", LauncherActivity.this), strId, strType);
				}else{
					strResult = DLUtils.statisticsLauncherAd("", strId, strType);
				}
				Log.d("BY","id = "+strId+", statistics strResult = "+strResult);
			}
		}).start();
	}
	
	/**
	 * Back is swallowed by returning true with no action. The centre key counts as an ad click
	 * only while the image or the video has focus; otherwise it, like every other key, gets the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDeal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 屏蔽back键
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if(imgLauncher.isFocused() || videoLauncher.isFocused()){
				dealActionClick();
			}else{
				bDeal = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			bDeal = super.onKeyDown(keyCode, event);
			break;
		}
		
		return bDeal;
	}
	
	/**
	 * Removes pending tick and carousel messages and nulls the handler, so worker threads that
	 * read the field later find null and stop posting. Message 51 and the download messages are
	 * not removed. nShowTime 0 also ends any countdown thread still looping, and the other resets
	 * return the flags to their start values.
	 */
	@Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        handler.removeMessages(58);
        handler.removeMessages(59);
        
        handler = null;
        
        nRun = 0;
        nShowTime = 0;
        bBackFromWeb = false;
        bIsTimeChange = true;
    }
}
