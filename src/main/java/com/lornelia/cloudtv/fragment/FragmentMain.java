/*
 * Backs the main menu screen. Five buttons either open other screens or start the cloud-PC
 * connection chain, and a one-time background fetch saves an ad URL and downloads two images that
 * are painted onto two buttons. A connection runs as a chain of steps: an account-state check, a
 * network check (mobile data asks first), a queue request (message 53), then a concurrency request
 * (message 29). The chain ends either by writing an RDP file and firing a VIEW intent, or by
 * offering a temporary account (message 54). Server requests run on worker threads and post their
 * replies to one handler, which dispatches on msg.what on the main thread. A receiver registered
 * in onCreate replays the option stored in Constants.strLoginFrom after an account switch.
 */
package com.lornelia.cloudtv.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.cloudtv.CloudFileActivity;
import com.lornelia.cloudtv.CloudPackageActivity;
import com.lornelia.cloudtv.PCManagerActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.ShopActivity;
import com.lornelia.cloudtv.ToolsActivity;
import com.lornelia.cloudtv.WebViewActivity;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.LoginDialog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one switch in onClick serves all five menu buttons wired
 * in onCreateView.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FragmentMain extends Fragment implements View.OnClickListener{
	
	/**
	 * Assigned in onCreateView. The getTVAd worker thread later posts to btnShop and btnHostport,
	 * so those two must already be set when the fetch starts.
	 */
	private Button btnConnectPC;							//连接云电脑Button
	private Button btnYunPan;								//云盘Button
	private Button btnShop;									//商店Button
	private Button btnPlugin;								//优质插件Button
	private Button btnHostport ;								//必备软件/影视资源
	
	/**
	 * Set to the hosting activity in onCreate. The receiver is registered and unregistered on this
	 * same object, and it also serves dialogs, stored preferences and intents.
	 */
	private Context context;								//上下文Context
	/**
	 * Progress dialog shared across the queue, concurrency and free-time steps. Each step checks
	 * for null and isShowing before dismissing, because the dialog may not exist yet or may
	 * already be closed.
	 */
	private Dialog dialogLinking;							//连接中Dialog
	/**
	 * Shown by loginTemporary and closed first thing in handlerLoginTemporary.
	 */
	private Dialog dialogTemporarying;						//获取临时账号中Dialog
	
	//定义更换账号过滤器
	IntentFilter changeAccountFilter;	
	
	/**
	 * 在onCreate中实例化Context对象，注册切换账号广播接收
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();	
		//在切换账号登录的情况下，相应登录结果广播接收
		changeAccountFilter = new IntentFilter("com.lornelia.tvpc.handlerdifferent");
		// Registered here and unregistered in onDestroy, so account-switch results are still
		// received while the fragment's view is destroyed and recreated.
		context.registerReceiver(changeAccountRecerver, changeAccountFilter);
	}
	
	
	//在切换账号登录的情况下，相应登录结果广播接收
	BroadcastReceiver changeAccountRecerver = new BroadcastReceiver() {
		
		// Runs on the main thread. Only the switch-account action leads on to
		// handlerFromDifferent.
		@Override
		public void onReceive(Context context, Intent intent) {
			//获取切换登录的action
			String action = intent.getAction();
			//若是切换账号登录，相应相应操作
			if (action.equals("com.lornelia.tvpc.handlerdifferent"))
			{
				// Replays the option recorded in Constants.strLoginFrom by bAccountNormal or
				// onClick before the login dialog appeared.
				handlerFromDifferent();
			}
		}
	};
	
	
	//切换账号登录的情况下，进行相应选项操作
	private void handlerFromDifferent()
	{
		//来自连接云电脑
		if (Constants.strLoginFrom.equals("connectYunPC"))
		{
			// connectCloudPC runs the account-state check again, which writes the same value back
			// into strLoginFrom.
			connectCloudPC(context);	
		}	
		//系统管理
		else if (Constants.strLoginFrom.equals("systemManager"))
		{
			// System management opens directly, with no account-state check. Any value of
			// strLoginFrom not matched here does nothing.
			Intent intentPCManager = new Intent(context, PCManagerActivity.class);
			startActivity(intentPCManager);
		}
		//来自云盘
		else if (Constants.strLoginFrom.equals("cloudTray"))
		{
			// showCloudFile checks the account state again before opening the file screen.
			showCloudFile();
		}
	}
	
	
	/**
	 * 实例化View，设置监听事件
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_main, container, false);
		btnConnectPC = (Button) view.findViewById(R.id.menuscreen_id_connect_yunpc);
		btnYunPan = (Button) view.findViewById(R.id.menuscreen_id_cloudtray);
		btnShop = (Button) view.findViewById(R.id.menuscreen_id_shop);
		btnPlugin = (Button) view.findViewById(R.id.menuscreen_id_plugin);
		btnHostport = (Button) view.findViewById(R.id.menuscreen_id_community_hotspot);
		btnConnectPC.setOnClickListener(this);
		btnYunPan.setOnClickListener(this);
		btnShop.setOnClickListener(this);
		btnPlugin.setOnClickListener(this);
		btnHostport.setOnClickListener(this);
		// Called last, after the button fields are assigned, because its worker thread posts
		// background changes to btnShop and btnHostport.
		getTVAd();
		return view;
	}

	/**
	 * 连接云电脑
	 */
	private void connectCloudPC(Context context)
	{			
		//判断用户是否登录
		boolean bLogin =  bAccountNormal("connectYunPC");
		
		//如果用户已经登录
		if (bLogin == true)
		{						
			// Reached only when bAccountNormal returned true. A false result has already shown its
			// own toast or activation dialog, or nothing for an unknown state.
			if (NetWorkInfo.isNetworkConnected(context) == true)
			{
				// On mobile data, the queue request waits until the user confirms in
				// showMobileDialog, whose confirm button calls isInTemporary. On any other
				// connection type the request starts at once.
				if (NetWorkInfo.getCurrentNetType(context) == ConnectivityManager.TYPE_MOBILE)					//在移动网络中提示用户连接
				{
					showMobileDialog(context);
				}
				else
				{	
					isInTemporary();
				}	
			}
			else
			{
				DLUtils.showToast(context, getResources().getString(R.string.dlg_error_bad_network));
			}
		}
	}
	

	/**
	 * 专门获取免费云电脑使用时间和连接
	 * @param context
	 */
	private void getFreeTime(Context context)
	{		
		if (NetWorkInfo.isNetworkConnected(context) == true)
		{
			if (NetWorkInfo.getCurrentNetType(context) == ConnectivityManager.TYPE_MOBILE)				//在移动网络中提示用户连接
			{
				showMobileDialog(context);
			}
			else
			{	
				// The dialog is kept in dialogLinking so that handlerFreeTime can close it when
				// message 61 arrives.
				dialogLinking = DLUtils.getProgressDialogCancle(context, getResources().getString(R.string.login_screen_dlg_loading));		
				dialogLinking.show();
				new Thread(new Runnable() {
					public void run() {
						// The request runs off the main thread, and its reply string travels back
						// as message 61.
						String strResult = DLUtils.getFreeTime(context);
						if (handler != null)
						{
							Message msg = handler.obtainMessage();
							msg.what = 61;
							msg.obj = strResult;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
		else
		{
			DLUtils.showToast(context, getResources().getString(R.string.dlg_error_bad_network));
		}

	}
	
	/**
	 * 提前获取并发数
	 */
	private void getConcurrentNum()
	{		
		//判断网络是否连接
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			// The network dropped between steps: show the error and close the progress dialog that
			// isInTemporary left open, which ends the chain.
			DLUtils.showDialog(context, getString(R.string.dlg_error_bad_network));
			if (dialogLinking != null && dialogLinking.isShowing() == true)
			{
				dialogLinking.dismiss();
			}
		}
		//网络连接成功
		else
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// Uses the stored user name, server and web_port. loginComputer later reads
					// rdp_port for the actual connection.
					String strUserName = SaveInfo.getStringValue("user_name", context);
					String strServer = SaveInfo.getStringValue("rdp_server", context);
					String strPort = SaveInfo.getStringValue("web_port", context);
					
					String strResult = DLUtils.getConcurrentNum(strServer, strPort, strUserName);
					if (handler != null)
					{						
						Message msg = handler.obtainMessage();
						// Handled by handlerConcurrentNum through case 29 of the handler.
						msg.what = 29;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * 用户是否登录
	 * @param strFrom
	 * @return
	 */
	private boolean bAccountNormal(String strFrom)
	{
		// Maps the stored intivating_state. "1" returns true; "2" or "4" shows the deadline toast;
		// "0" opens the activation dialog; any other value returns false with nothing shown.
		boolean bLogin = false;
		String strState = SaveInfo.getStringValue("intivating_state", context);
		
		//记录用户之前所选的选项
		Constants.strLoginFrom = strFrom;

		// strLoginFrom is written before the state check in every case, so the account-switch
		// receiver can replay this choice after a later login.
		if (strState.equals("1"))
		{		
			bLogin = true;
		}
		else if (strState.equals("2") || strState.equals("4"))
		{
			DLUtils.showToast(context, getResources().getString(R.string.cloud_computer_screen_dlg_deadline));
		}
		else if (strState.equals("0"))
		{
			//显示激活账号对话框
			LoginDialog loginDlg = new LoginDialog(context);
			loginDlg.showActivateDialog();
		}
		
		return bLogin;
	}
	
	
	/**
	 * 点击云盘，进入云盘界面
	 */
	private void showCloudFile()
	{
		// Shares the account check with the connect flow and records "cloudTray" as the option to
		// replay.
		boolean bLogin =  bAccountNormal("cloudTray");
		
		//如果用户已登录
		if (bLogin == true)
		{
		    //连接云盘
	        Intent cloudTrayIntent = new Intent(context, CloudFileActivity.class);
	        startActivity(cloudTrayIntent);
		}
	}
	
	/**
	 * 获取广告图片信息
	 */
	private void getTVAd()
	{	
		// Constants.bGetAd is set true here and not cleared in this class, so only the first call
		// in the process starts the fetch. Later view recreations rely on onResume to show the
		// cached files.
		if (Constants.bGetAd == false)
		{
			Constants.bGetAd = true;
		}		
		else
		{
			return;
		}
		
        new Thread(new Runnable() {
        	
			@Override
			public void run() {
				
				//Get Ad Info
				String strAdInfo = DLUtils.getMainAdInfo();
				
				try {
					JSONObject json = new JSONObject(strAdInfo);
					
					//Get Hostport Info
					String strURL1 = json.getString("url1");
					String strImg1 = json.getString("img1");
					
					// url1 becomes the hotspot button's target in onClick, and img1 is saved as
					// main_screen_ad_img.jpg in the app files directory.
					SaveInfo.saveStringInfo("main_screen_ad_url", strURL1, context);
					downloadImage(strImg1, "main_screen_ad_img.jpg", context.getFilesDir().getAbsolutePath());
					
					//Get Shop Info
					strURL1 = json.getString("url2");
					strImg1 = json.getString("img2");
					
					SaveInfo.saveStringInfo("main_screen_buy_url", strURL1, context);
					downloadImage(strImg1, "main_screen_buy_img.jpg", context.getFilesDir().getAbsolutePath());
					//在主界面显示图片水印
					btnShop.post(new Runnable() {
						
						@Override
						public void run() {
							showImage(context.getFilesDir().getAbsolutePath() + File.separator+"main_screen_buy_img.jpg",btnShop, R.drawable.menu_shop);
						}
					});
					
					btnHostport.post(new Runnable() {
						
						@Override
						public void run() {
							showImage(context.getFilesDir().getAbsolutePath() + File.separator+"main_screen_ad_img.jpg",btnHostport, R.drawable.menu_community_hotspot_jimi);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}).start();	
	}
	

	
	
	/**
	 * 把图片设置成背景
	 * @param strPicFilePath
	 */
	private void showImage(String strPicFilePath, View v, int nRes)
	{
		// The background changes only when the file exists and decodes to a bitmap. An empty or
		// undecodable file leaves the button's current background in place.
		try
		{
			File myCaptureFile1 = new File(strPicFilePath);
			if (myCaptureFile1.exists())
			{
				Bitmap bitmapOrg = BitmapFactory.decodeFile(strPicFilePath);
				if (bitmapOrg != null)
				{
					v.setBackgroundDrawable(new BitmapDrawable(bitmapOrg));
				}
			}
			else
			{
				Log.d("JP", "file not exist");
			}
		}		
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.d("JP","excaption:"+ex.toString());
		}

	}
	
	
	
	/**
	 * 下载图片到指定的目录
	 */
	private void downloadImage(String strUrlPath, String strFileName, String strParentPath)
	{

		// Creates the parent directory if needed, then replaces any existing file with a new empty
		// one before downloading. Exceptions are only printed, so a failed download can leave that
		// empty file, which showImage then ignores.
		Long filesize = 0L;
		
		try {
			File myCaptureFile = new File(strParentPath);
			if(!myCaptureFile.exists()||!myCaptureFile.isDirectory())
			{
				myCaptureFile.mkdirs();
			}
			myCaptureFile = new File(strParentPath+File.separator+strFileName);
            if (myCaptureFile.exists())
            {
            	myCaptureFile.delete();
            }
			myCaptureFile.createNewFile();
			
			String url = strUrlPath;
			// Each space is percent-encoded, so "a b.jpg" becomes "a%20b.jpg". HttpGet throws on a
			// URI that contains a raw space.
			if (url.contains(" "))
			{
				url = url.replaceAll(" ", "%20");
				
			}
			
			HttpClient client = new DefaultHttpClient();// HttpClient
			HttpGet request = new HttpGet(url);
			
			
			//连接服务器和下载超时的设置
			HttpParams tParam = request.getParams();
			// Both limits are 30000 ms, that is 30 seconds for connecting and 30 seconds between
			// reads.
			final int DL_CONNECT_TIME_OUT = 30000;  //30s
			final int DL_SO_TIME_OUT = 30000;        //30s
			HttpConnectionParams.setConnectionTimeout(tParam, DL_CONNECT_TIME_OUT);
			HttpConnectionParams.setSoTimeout(tParam, DL_SO_TIME_OUT);
			request.setParams(tParam);

			HttpResponse response = client.execute(request); // 获取服务器响应
			response.setParams(tParam);

			// The first request is used to read the content length, which is logged and then
			// placed in a Range header starting at byte 0 for a second request on the same
			// HttpGet.
			filesize = response.getEntity().getContentLength();
			Log.d("JP", "filesize: "+filesize);
			
			Header header_size = new BasicHeader("Range", "bytes=0-" + filesize);
			request.addHeader(header_size);

			// The body that is written to disk comes from this second response.
			HttpResponse response2 = client.execute(request);
			HttpEntity entity = response2.getEntity();
			InputStream is = entity.getContent(); // 获取输入流
			if (is == null) {
				throw new RuntimeException("stream is null");
			} else {
				// rw mode at offset 0 writes over the empty file created above.
				RandomAccessFile fos = new RandomAccessFile(myCaptureFile, "rw");
				fos.seek(0);

				byte[] buf = new byte[1024];
				int numread;

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);

				}

				is.close();
				fos.close();
				

			}
		} catch (Exception e) {
			
			e.printStackTrace(); // 打印异常信息
			
		}
	}
	
	/**
	 * 在Fragment销毁的时候，注销广播接收
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate on the same context.
		context.unregisterReceiver(changeAccountRecerver);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// Repaints both buttons from the cached files on every resume, so images from an earlier
		// download still appear when getTVAd skips its fetch.
		showImage(getActivity().getFilesDir().getAbsolutePath() + File.separator+"main_screen_buy_img.jpg",btnShop, R.drawable.menu_shop);
		showImage(getActivity().getFilesDir().getAbsolutePath() + File.separator+"main_screen_ad_img.jpg",btnHostport, R.drawable.menu_community_hotspot_jimi);
		
	}
	
	
	/**
	 * Built on the main thread when the fragment is constructed, so every reply posted from a
	 * worker thread is handled there. Codes: 22 login result, 53 queue check, 54 temporary
	 * account, 29 concurrency, 61 free time.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// a reply that lands after the fragment has left its activity shows nothing
			if (!isAdded())
			{
				return;
			}
			switch (msg.what) {
			//登录结果
			case 22:
				// Message 22 is posted only by the background login that handlerFreeTime starts.
				// It saves the returned packages and broadcasts the login-success action.
				String strResult = msg.obj.toString().trim();
				DLUtils.cloudPkgsSave(strResult, getActivity());
				Intent intent = new Intent();
				intent.setAction("com.lornelia.tvpc.loginsuccess");
				context.sendBroadcast(intent);
				break;
			//是否还在排队中	
			case 53:
				String strTemporary = msg.obj.toString().trim();
				// Queue reply from isInTemporary.
				handlerIsInTemporary(strTemporary);
				break;
				//获取临时账号
			case 54:
				String strLoginTemporary = msg.obj.toString().trim();
				// Temporary-account reply from loginTemporary.
				handlerLoginTemporary(strLoginTemporary);
				break;
			//获相应取并发数
			case 29:
				String strConcurrentNum = msg.obj.toString().trim();
				// Concurrency reply from getConcurrentNum.
				handlerConcurrentNum(context, strConcurrentNum);
				break;
			//免费试用结果
			case 61:
				String strFreeTime = msg.obj.toString().trim();
				// Free-time reply from getFreeTime.
				handlerFreeTime(strFreeTime);
				break;
			}
		}
	};

	
	/**
	 * 处理并发数据
	 * @param context
	 * @param strConcurrentNum
	 */
	private void handlerConcurrentNum(Context context,  String strConcurrentNum)
	{		
		// Closes the shared progress dialog first, because every branch below ends the waiting: it
		// connects, shows a dialog or toast, or stops.
		Log.d("BY", "YunPCActivity-->strConcurrentNum = " + strConcurrentNum);
		
		//先关闭窗口
		if (dialogLinking != null && dialogLinking.isShowing() == true)
		{
			dialogLinking.dismiss();
		}		
		//判断网络是否连接
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_bad_network));
		}
		else
		{
			//服务器没有返回值
			if (strConcurrentNum.equals(""))
			{
				// An empty reply still proceeds to loginComputer, after recording "server_error"
				// for this user and server on a separate thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						DLUtils.RecordLoginStatus(SaveInfo.getStringValue("user_name",context), SaveInfo.getStringValue("rdp_server",context), "server_error");
					}
				}).start();
				
				// the mobile-data prompt was confirmed before the queue check
				loginComputer(context);
				
				
			}
			//服务器有返回值
			else
			{
				try {
					// status is required and login is optional, null when absent. The first
					// matching branch wins: {"status":"103","login":"error"} offers a temporary
					// account, while {"status":"103"} shows the busy dialog.
					JSONObject jsonObject = new JSONObject(strConcurrentNum);
					String strStats = jsonObject.getString("status");	
					String strLogin = jsonObject.optString("login", null);	
					
					if (strStats.equals("100"))
					{
						loginComputer(context);
					}
					//此用户已登录，是否要获取临时账号
					else if (strStats.equals("103") && (strLogin != null && strLogin.equals("error")))		
					{						
						showLoginTemporaryDialog();
					}
					else if (strStats.equals("102") || strStats.equals("103") || strStats.equals("104"))		//账号/IP并发数达到上限/区域达到只见
					{
						// The busy dialog ignores outside touches, but the back key or the close
						// image dismisses it.
						final Dialog loginDialog = new Dialog(context, R.style.style_login_dlg);
						View view = LayoutInflater.from(context).inflate(R.layout.dlg_server_busy, null);
						ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
						imgClose.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								loginDialog.dismiss();
							}
						});
						loginDialog.setContentView(view);
						loginDialog.setCanceledOnTouchOutside(false);
						loginDialog.setCancelable(true);
						loginDialog.show();
					}
			
					// Runs after whichever branch ran, so any login field is reported, including
					// for statuses that matched no branch.
					if (jsonObject.has("login"))
					{
						final String strLog = jsonObject.getString("login");	
												
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								DLUtils.RecordLoginStatus(SaveInfo.getStringValue("user_name",context), SaveInfo.getStringValue("rdp_server",context), strLog);
							}
						}).start();					
					}
				} catch (JSONException e) {
					// A reply that does not parse, or has no status, ends with the server-busy
					// toast.
					e.printStackTrace();
					DLUtils.showToast(context, getResources().getString(R.string.dlg_error_server_busy));
				}			
			}
		}	
	}
	
	
	/**
	 * 使用用户密码拨号远程桌面
	 * @param context
	 */
	private void loginComputer(Context context)
	{
		//获取用户上次登录所保存的用户名、密码、服务器、端口等信息
		String strUserName = SaveInfo.getStringValue("user_name", context);
		// The stored user name, password, server and rdp_port are passed to makeRdpFile before
		// connRemote starts the viewer.
		String strPassword = SaveInfo.getStringValue("password", context);
		String strServer = SaveInfo.getStringValue("rdp_server", context);
		String strRdpPort = SaveInfo.getStringValue("rdp_port", context);

		//将保存的登录信息写入到配置文件中，供登陆时使用
		DLUtils.makeRdpFile(context, strUserName, strPassword, strServer, strRdpPort);
		
		//用户登录信息保存成功，连接云电脑
		//设置登录方式为远程桌面登录
		try
		{
		    connRemote();
		}
		catch (Exception e)
		{
			// startActivity throws ActivityNotFoundException when no activity handles the VIEW
			// intent, and that lands here as the install prompt.
			DLUtils.showInstallRDPDialog(context);
		}
	}
	
	/**
	 * 显示手机移动网络连接提示Dialog
	 * @param context
	 */
	private void showMobileDialog(Context context)
	{
		// Reuses the update layout with relabelled text. Only the confirm button continues the
		// chain through isInTemporary; cancel and close just dismiss.
		final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		
		btnUpdate.setText(getResources().getString(R.string.cloud_computer_screen_login));
		tvTextView.setText(getResources().getString(R.string.login_screen_mobile_login));
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isInTemporary();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		imgClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Initial focus goes to the confirm button, so key navigation starts there.
		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// The back key does not close this dialog, so the user has to pick one of its buttons.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 以远程桌面方式登录计算机
	 */
	private void connRemote()
	{
		// The file is named by a fixed path under the app's data directory rather than by
		// getFilesDir.
		File file = new File("data/data/com.lornelia.cloudtv/files" + File.separator + "data.rdp");
		
		Uri url = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// The MIME type application/dlrdp decides which installed activity can receive the intent.
		// If none can, startActivity throws, and every caller catches that.
		intent.setDataAndType(url, "application/dlrdp");

		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent mIntent;
		switch (v.getId()) {
		case R.id.menuscreen_id_connect_yunpc:		//连接云电脑
			// Constants.bLogin chooses between the login dialog and the package screen.
			// strLoginFrom is set first so the account-switch receiver knows where to continue.
			// When logged in, this button opens CloudPackageActivity and does not call
			// connectCloudPC.
			if(!Constants.bLogin){
				//来自连接云电脑
				Constants.strLoginFrom = "connectYunPC";
				//显示登录dialog
				LoginDialog loginDlg = new LoginDialog(context);
				loginDlg.showLoginDialog();
			}else{
				mIntent = new Intent(context, CloudPackageActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.menuscreen_id_shop:				//商城
			Intent intentshop = new Intent(getActivity(), ShopActivity.class);
			startActivity(intentshop);
			break;
		case R.id.menuscreen_id_cloudtray://云盘

			if(!Constants.bLogin){
				//来自云盘
				Constants.strLoginFrom = "cloudTray";
				//显示登录dialog
				LoginDialog loginDlg = new LoginDialog(context);
				loginDlg.showLoginDialog();
			}else{
				// Logged in: showCloudFile still checks the stored account state before opening.
				showCloudFile();
			}
			
			break;
		case R.id.menuscreen_id_plugin:				//优质应用
			Intent intentApps = new Intent(context, ToolsActivity.class);
			startActivity(intentApps);
			break;
		case R.id.menuscreen_id_community_hotspot:	//社区||热点
			// Uses the ad URL saved by getTVAd. When the saved value is the empty string, a fixed
			// forum page is opened instead.
			String strAdUrl = SaveInfo.getStringValue("main_screen_ad_url", context);
			Intent intentHotpot = new Intent(context, WebViewActivity.class);
			intentHotpot.putExtra("action", "get");
			if (strAdUrl.equals(""))
				intentHotpot.putExtra("url", "http://bbs.example/forum.php?mod=viewthread&tid=10000&fromuid=10000");
			else
				intentHotpot.putExtra("url", strAdUrl);
				
			startActivity(intentHotpot);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送获取是否在排队请求
	 */
	private void isInTemporary()
	{
		// Opens the progress dialog shared with the later steps and asks about the queue for the
		// stored user. The reply returns as message 53.
		dialogLinking = DLUtils.getProgressDialogCancle(context, getResources().getString(R.string.login_screen_dlg_loading));
		dialogLinking.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String strResult = DLUtils.temporaryQueue(SaveInfo.getStringValue("user_name", context));
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = 53;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
		
	}
	
	/**
	 * 处理并显示获取临时账号Dialog
	 * @param strTemporary
	 */
	private void handlerIsInTemporary(String strTemporary)
	{
		// Unlike the other reply handlers, this one keeps dialogLinking open on the paths that go
		// on to getConcurrentNum.
		Log.d("BY", "YunPCActivity-->strTemporary = " + strTemporary);
		
		//判断网络是否连接
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			if (dialogLinking != null && dialogLinking.isShowing() == true)
			{
				dialogLinking.dismiss();
			}	
			DLUtils.showDialog(context, getString(R.string.dlg_error_bad_network));
		}
		else
		{
			// A null or empty reply skips the queue result and moves straight to the concurrency
			// check.
			if(strTemporary == null || strTemporary.equals("")){
				getConcurrentNum();
				return ;
			}
			
			try {
				
				// status and msg are both required. "101" closes the dialog and shows msg; "100"
				// or "102" continue to getConcurrentNum; "103" closes the dialog and offers a
				// temporary account.
				JSONObject jsonObject = new JSONObject(strTemporary);
				String strStatus = jsonObject.getString("status");
				String strMsg = jsonObject.getString("msg");
								
				//排队已结束
				if (strStatus.equals("101"))		
				{
					if (dialogLinking != null && dialogLinking.isShowing() == true)
					{
						dialogLinking.dismiss();
					}
					
					DLUtils.showDialog(context, strMsg);
				}
				//正在排队/不在排队中
				else if (strStatus.equals("102") || strStatus.equals("100"))
				{
					//继续排队
					getConcurrentNum();
				}
				//是否获取临时账号
				else if (strStatus.equals("103"))			//在排队时，排队失败
				{
					if (dialogLinking != null && dialogLinking.isShowing() == true)
					{
						dialogLinking.dismiss();
					}
					showLoginTemporaryDialog();
				}
			} catch (JSONException e) {
				// A reply that does not parse is treated like an empty one and moves on to the
				// concurrency check.
				getConcurrentNum();
			}	
		}
	}
	
	
	/**
	 * 显示获取临时账号Dialog
	 */
	private void showLoginTemporaryDialog()
	{
		//显示获取临时账号Dialog
		final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
		// Same layout as the mobile-data prompt. Confirm runs loginTemporary; cancel only
		// dismisses.
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
		
		btnUpdate.setText(getString(R.string.menuscreen_get_temporary));
		btnCancel.setText(getString(R.string.dlg_cancle));
		tvTextView.setText(getString(R.string.menuscreen_is_login_temporary));
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//获取临时账号密码
				loginTemporary();			
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 获取临时账号密码
	 */
	private void loginTemporary()
	{
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			DLUtils.showDialog(context, getString(R.string.dlg_error_bad_network));
		}
		else
		{
			// Uses its own dialog field, so it does not interfere with dialogLinking.
			dialogTemporarying = DLUtils.getProgressDialog(context, getString(R.string.menuscreen_loging_temporary));
			dialogTemporarying.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The reply returns as message 54 to handlerLoginTemporary.
					String strResult = DLUtils.loginTemporarySer(SaveInfo.getStringValue("user_name", context));
					if (handler != null)
					{
						Message msg = handler.obtainMessage();
						msg.what = 54;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
		
	}
	
	/**
	 * 登录服务器是否成功
	 * @param strLoginTemporary
	 */
	private void handlerLoginTemporary(String strLoginTemporary){
	
		Log.d("BY", "strLoginTemporary = " + strLoginTemporary);
		
		//先关闭窗口
		if (dialogTemporarying != null && dialogTemporarying.isShowing() == true)
		{
			dialogTemporarying.dismiss();
		}
		
		//判断网络是否连接
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			DLUtils.showDialog(context, getString(R.string.dlg_error_bad_network));						
		}
		else
		{		
			// A null or empty reply shows the server-busy dialog.
			if (strLoginTemporary != null && !strLoginTemporary.equals(""))
			{
				try
				{
					JSONObject jsonObject = new JSONObject(strLoginTemporary);
					String strStatus = jsonObject.getString("status");
					String strMsg = jsonObject.getString("msg");						
					//获取账号密码成功
					if (strStatus.equals("104"))
					{
						//从Json里面获取用户名及服务器
						String strLoginPCName = jsonObject.getString("uname");
						// On status "104", the RDP file takes uname and server from the reply but
						// the stored password and rdp_port. Any other status shows the server's
						// msg.
						String strLoginPCServer = jsonObject.getString("server");
						DLUtils.makeRdpFile(context, strLoginPCName, SaveInfo.getStringValue("password", context), strLoginPCServer, SaveInfo.getStringValue("rdp_port", context));
						
						try
						{
						    connRemote();
						}
						catch (Exception e)
						{
							DLUtils.showInstallRDPDialog(context);
						}
					}
					else		//获取账号、密码失败
					{				
						DLUtils.showDialog(context, strMsg);								
					}						
				} catch (JSONException e)
				{
					e.printStackTrace();
					// A missing key or malformed JSON also ends with the server-busy dialog.
					DLUtils.showDialog(context, getString(R.string.dlg_error_server_busy));
				}
			}			
			else		//服务器返回空
			{
				DLUtils.showDialog(context, getString(R.string.dlg_error_server_busy));
			}
		}	
	}
	
	
	/**
	 * 服务器返回免费试用数据及连接
	 * @param strFreeTime
	 */
	private void handlerFreeTime(String strFreeTime)
	{
		Log.d("JP", "strFreeTime = " + strFreeTime);
		//先关闭窗口
		if (dialogLinking != null && dialogLinking.isShowing() == true)
		{
			dialogLinking.dismiss();
		}		
		//判断网络是否连接
		if (NetWorkInfo.isNetworkConnected(context) == false)
		{
			DLUtils.showDialog(context,  getString(R.string.dlg_error_bad_network));
		}
		else
		{
			//服务器有返回值
			if (strFreeTime != null && !strFreeTime.equals(""))
			{
				try
				{
					// success has to be the string "true". A missing success, msg or server key
					// throws, and the exception is only printed, so no dialog appears in that
					// case.
					JSONObject jsonObject = new JSONObject(strFreeTime);
					String strSuccess = jsonObject.getString("success");
					String strMsg = jsonObject.getString("msg");
					//正确获取到数据
					if (strSuccess != null && strSuccess.equals("true"))
					{		
						String strLoginPCServer = jsonObject.getString("server");		
						//获取登录信息						
						new Thread(new Runnable() {public void run() {
				                // In parallel with the connection below, a fresh login with the
				                // stored user, password and channel_id runs on a worker thread,
				                // and its reply returns as message 22.
				                String strUserName = SaveInfo.getStringValue("user_name", context);
			                    String strPassword = SaveInfo.getStringValue("password", context);
			                    String strCnlId = SaveInfo.getStringValue("channel_id", context);
			                    
			                    //登录请求
			                    String strLoginResult = DLUtils.userLogin(strUserName, strPassword, strCnlId);
			                    //服务器有返回值
			                    if (handler != null)
			                    {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 22;
	                                msg.obj = strLoginResult;
	                                handler.sendMessage(msg);
			                    }
		 					} 
						 }).start();		
 					
				        //用户登录信息保存成功，连接云电脑
                        DLUtils.makeRdpFile(context, SaveInfo.getStringValue("user_name", context), SaveInfo.getStringValue("password", context), strLoginPCServer, SaveInfo.getStringValue("rdp_port", context));
                        //用户登录信息保存成功，连接云电脑
                        try
                        {
                          // The RDP file uses the stored credentials with the server from the
                          // free-time reply. connRemote starts without waiting for the message-22
                          // login reply.
                          connRemote();
                        }
                        catch (Exception e)
                        {
                             DLUtils.showInstallRDPDialog(context);
                        }
					}					
					else				//服务器景点返回值，但获取应该值失败
					{
						// success was present but not "true", so the server's msg is shown.
						DLUtils.showDialog(context,  strMsg);
					}					
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}			
			}
			//服务器没有返回值
			else					
			{
				// An empty or null reply shows the server-busy dialog.
				DLUtils.showDialog(context,  getString(R.string.dlg_error_server_busy));
			}
		}
	}
}
