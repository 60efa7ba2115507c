/*
 * Main menu screen of a TV client for a remote cloud computer. It shows account state and a clock,
 * lists downloadable apps, and runs login, registration, password reset, activation, connection,
 * logout, optimisation and reset requests. Each network call runs on a new background thread and
 * posts its raw string reply to the shared `handler` under a numeric `what` code. `handleMessage`
 * passes each code to a handler method that parses the JSON and updates dialogs or views on the UI
 * thread. A successful login reply goes through `accountSave` into `SaveInfo`, and later requests
 * read the user, server and port back from there or from cached fields. `strLoginFrom` records
 * which menu item asked for a login, so `handlerFromDifferent` can resume that action once the
 * login succeeds.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.lornelia.broadcastreceiver.Utils;
import com.lornelia.entities.PushMessage;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadAPKFileThread;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveApp;
import com.lornelia.utils.SaveInfo;
import com.lornelia.utils.StringToImage;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnClickListener lets the one `onClick` switch serve the menu items and also the
 * forget-password, login and register views of each login dialog, because `showLoginDialog` wires
 * those views to this activity.
 */
@SuppressLint("SimpleDateFormat")
public class MainMenu extends BaseActivity implements OnClickListener{

	// menu main view
	private ImageView imgHeadPortrait, imgAccountInfo;
	private ImageView imgSystemMsg, imgMall, imgLogout, imgHelp;
	/**
	 * The text of `tvPCState` also acts as state: the logout branch of `onClick` compares it with
	 * the power-state string, so whatever `handlerUserState`, `handlerLoginout` or the login
	 * handlers write here decides whether logout is allowed.
	 */
	private TextView tvUserName, tvServerAddr, tvPCState;
	private TextView tvTime;
	/**
	 * Its visibility is the test `onKeyDown` uses to decide whether a sub-panel (system or apps)
	 * is open and Back should return to the main panel.
	 */
	private LinearLayout lnlytMenuMain;
	
	// login dialog
	private EditText edtAccount, edtPwd;
	/**
	 * These login-dialog widgets are replaced each time `showLoginDialog` builds a new dialog and
	 * stay null until the first one is shown. That is why `handlerAccountLoginResult` checks them
	 * for null: the remembered-password login from `onCreate` replies with no dialog open.
	 */
	private CheckBox cbRemeberPwd;
	private TextView tvForgetPwd;
	private ImageView imgClose;
	private Button btnLogin, btnRegister;
	
	// menu system view
	private RelativeLayout rltlytMenuSystem;
	private ImageView imgConnectPC, imgCloudTray, imgPlugin, imgSystemManager;
	private ImageView imgCommunityHot, imgSystemOptimization, imgSystemReset;
	
	// tvTips
	private TextView tvTips;
	
	/**
	 * Login
	 */
	private Dialog loginDialog;
	/**
	 * Cached copies of the saved user name, server and web port. Filled in `onCreate` and
	 * refreshed after each successful login or re-login; the optimisation, reset, reset-count,
	 * power-state and logout threads read them.
	 */
	private String strUserName;
	private String strServerAddr;
	private String strPort;
	/**
	 * Holds one of the ACTION_ constants below, "loginPlease" or "". `handlerFromDifferent`
	 * resumes only the five ACTION_ values, so a login begun from the user-name label, from the
	 * account-change broadcast or automatically at startup resumes nothing.
	 */
	private String strLoginFrom;//登录来自那里

	/**
	 * Values stored in `strLoginFrom`; they are compared only with each other and never sent
	 * anywhere.
	 */
	private final String ACTION_CONNECT_YUNPC = "connectYunPC";
	private final String ACTION_ACCOUNT_INFO = "account_info";
	private final String ACTION_SYSTEM_INFO = "system_info";
	private final String ACTION_CLOUD_TRAY = "cloudTray";
	private final String ACTION_SYSTEM_MANAGER = "systemManager";
	/**
	 * Progress dialog shared by the connection check, the login dialog, registration and password
	 * retrieval. Each result handler dismisses whatever dialog this field holds when its reply
	 * arrives.
	 */
	private Dialog dialogLinking;
	private Dialog dialogActivting;
	private Dialog dialogLoging;
	
	/**
	 * 下载更新APK
	 */
	private String strAPKUpdateURL = "";
	
	/**
	 * 应用数据
	 */
	private View focusView;
	/**
	 * Set only when the activity starts with action "installapp". While it is true, Back in
	 * `onKeyDown` does not bring back the main panel, so the default Back handling runs instead.
	 */
	boolean bShowApps = false;//是否正在展示应用
	/**
	 * Child view i of this layout shows entry i of `listApps`; message 28 keeps the number of
	 * children equal to the list size.
	 */
	private LinearLayout gralleryApps;
	private RelativeLayout rltlytApps;
	/**
	 * Each map holds the server's app fields as strings plus "downloadstate". Once `setAppView`
	 * binds a row, the map also holds that row's "progressbar", "tvprogress" and "button", and
	 * "thread" after a download starts. `appDownloadHandler` reaches the row widgets only through
	 * these keys.
	 */
	private List<Map<String, Object>> listApps;
	private IntentFilter mIntentFilter;
	
	/**
	 * 检查是否有更新的对话框
	 */
	Dialog dialgUpdate;
	/**
	 * Progress bar inside the app-update download dialog; the MSG_PROGRESS case of `handler` sets
	 * its value.
	 */
	ProgressBar progressBar;
	
	/**
	 * 系统优化和重置
	 */
	private String strSurplusNum;
	private Dialog dialogOptimizing;
	private Dialog dialogReseting;

	/**
	 * 注册对话框控件
	 */
	private Dialog dlgRegister;
	EditText edtRegisterDlgUserName;
	EditText edtRegisterDlgPhoneNum;
	EditText edtRegisterDlgVerifyCode;
	EditText edtRegisterDlgPwd;
	TextView tvRegisterDlgSendVerify;
	Button btnRegisterDlgRegister;
	String strPhoneNum;
	String strVerifyCode;
	String strNewPwd;
	String strConfirmPwd;
	/**
	 * Counts down once per second through message 17. It is reset to 60 when the register dialog
	 * opens and again when a code is requested.
	 */
	int nRegisterDlgTime = 60;//发送验证码对话框显示的时间值
	/**
	 * True while a countdown runs, so a second tap on send-verify does not start another code
	 * request and another ticker thread.
	 */
	boolean bRegisterDlgInCount = false;//发送验证码对话框的计数标志，防止被多次调用
	/**
	 * Loop condition of the ticker thread that posts message 17. Clearing it stops the ticks
	 * within about one second.
	 */
	boolean bRegisterDlgIsRun = true;//监测注册对话框是否存在

	/**
	 * 重置密码对话框控件
	 */
	private Dialog dlgResetPwd;
	private TextView tvResetPwdDlgSendVerifyCode;
	private Button btnResetPwdDlgConfrim;
	/**
	 * Same countdown scheme as the register dialog, but ticked through message 15 and
	 * `handlerTimeCount`.
	 */
	private int nResetPwdDlgTime;//发送验证码对话框显示的时间值
	private boolean bResetPwdDlgInCount = false;//发送验证码对话框的一个计数标志，防止被多次调用
	private boolean bResetPwdDlgIsRun;//监测重置密码对话框是否存在

	/**
	 * 注销云电脑所用变量
	 */
	Dialog dialogLogouting;
	
	/**
	 * 接收切换账号的广播
	 */
	BroadcastReceiver changeAccountRecerver = new BroadcastReceiver() {

		// On the account-change broadcast, `strLoginFrom` is cleared so that a successful login
		// afterwards only refreshes the menu and resumes no action. A fresh login dialog is then
		// shown.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lornelia.tvpc.changeaccount")) {
				strLoginFrom = "";
				showLoginDialog();
			}
		}
	};
	/**
	 * Built and registered together with the receiver above in `onCreate`, and unregistered in
	 * `onDestroy`.
	 */
	IntentFilter changeAccountFilter;
	
	/**
	 * handler
	 */
	private Handler handler = new Handler() {
		// Runs on the main thread that created it, so the background threads post their results
		// here and every view change happens on the UI thread. `msg.obj` is the raw server reply
		// for most codes.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clock tick posted by the thread started in `onResume`; obj is already formatted as
			// "HH:mm".
			case 21:
				tvTime.setText(msg.obj.toString());
				break;
				
			// Login reply posted by `getAccountInfo` with code 22. It comes either from the login
			// dialog or from the remembered-password login started in `onCreate`.
			case 22:
				String strAccountLogin = (String) msg.obj;
				handlerAccountLoginResult(strAccountLogin);
				break;
				
			// 下载更新APK
			case DownLoadFileThread.MSG_PROGRESS:
				// arg1 is the percent of the app-update download. The progress bar may be null if
				// the update dialog was never built, so it is guarded.
				if (progressBar != null) {
					progressBar.setProgress(msg.arg1);
				}
				// At 100 percent the file is complete. The progress dialog closes, and the install
				// intent points at the same file name that `handlerUpdateReuslt` gave to the
				// download thread.
				if (msg.arg1 == 100) {
					dialgUpdate.dismiss();
					startActivity(DLUtils.installAPKIntent(
							MainMenu.this,
							getFilesDir().getAbsolutePath() + File.separator
									+ "DL_CLOUD_COMPUTER.apk"));
				}
				break;
				
			// A failed update download closes the progress dialog, if one exists, and reports the
			// failure in a dialog.
			case DownLoadFileThread.MSG_FAILED:
				if (dialgUpdate != null) {
					dialgUpdate.dismiss();
				}
				DLUtils.showDialog(
						MainMenu.this,
						getResources().getString(
								R.string.about_screen_dlg_download_failed));
				break;
				
			// 下载更新APK的处理
			case 7:
				// Reply of the weekly update check started in `checkUpdate`.
				String strResult = (String) msg.obj;
				handlerUpdateReuslt(strResult);
				break;
				
			// 获取并发数量
			case 29:
				// Reply of the concurrency check from `getConcurrentNum`. Trimming turns a reply
				// of only spaces into "", which `handlerConcurrentNum` treats as no answer.
				String strConcurrentNum = msg.obj.toString().trim();
				handlerConcurrentNum(strConcurrentNum);
				break;
				
			case 19:
				// Activation reply. It is posted both from `bAccountNormal` and from
				// `handlerAccountLoginResult` when the saved state is "0".
				String strActivateRes = msg.obj.toString().trim();
				handActiveYunPC(strActivateRes);
				break;
				
			case 20:
				// Reply of the re-login that `loginComputerAgain` sends after a successful
				// activation.
				String strLoginAgainResult = msg.obj.toString().trim();
				handlerLoginAgainResult(strLoginAgainResult);
				break;
				
			case 23:
				String strOptimizationResult = msg.obj.toString().trim();
				handOptimization(strOptimizationResult);
				break;
				
			case 24:
				String strResetResult = msg.obj.toString().trim();
				handReset(strResetResult);
				break;
				
			case 25:
				// Any "-" in the reply, for example "-1", turns the count into "0", so the reset
				// item then shows the cannot-reset dialog and does not offer a reset.
				strSurplusNum = msg.obj.toString().trim();
				if (strSurplusNum.contains("-"))
					strSurplusNum = "0";
				break;
			case 26:
				// Power-state reply from `getPCState`.
				String strUserState = msg.obj.toString().trim();
				handlerUserState(strUserState);
				break;
				
			// 注销结果的处理
			case 27:
				// Logout reply from the thread started in `logoutPC`.
				String strLogoutResult = msg.obj.toString().trim();
				handlerLoginout(strLogoutResult);
				break;
				
			// 刷新应用列表
			case 28:
				// Keeps one row per app entry. With 5 entries and 3 rows, rows are inflated at
				// indexes 3 and 4; with more rows than entries, rows are removed starting at index
				// `listApps.size()`. Every row is then rebound by position.
				int nViewCount = gralleryApps.getChildCount();
				if (nViewCount > listApps.size()) {
					for (int i = listApps.size(); i < nViewCount; i++) {
						gralleryApps.removeViewAt(i);
					}
				} else if (nViewCount < listApps.size()) {
					for (int i = nViewCount; i < listApps.size(); i++) {
						View view = LayoutInflater.from(MainMenu.this)
								.inflate(R.layout.item_app, null);
						gralleryApps.addView(view, i);
					}
				}
				// the list thread may add apps meanwhile: its own message 28 shows them
				for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); i++) {
					setAppView(MainMenu.this, i,
							gralleryApps.getChildAt(i));
				}
				break;

				
			case 3:
				// Reply to the register dialog's request for an SMS code.
				String strMobVerifyCodeRes = msg.obj.toString().trim();
				handlerVerifyCode(strMobVerifyCodeRes);
				break;
				
			case 13:
				// Registration reply from the register button's thread.
				String strMobRegisterRes = msg.obj.toString().trim();
				handlerRegisterResult(strMobRegisterRes);
				break;
				
			case 17:
				// One countdown tick. Starting from 60, ticks 1 to 60 show 59 down to 0. Tick 61
				// makes the counter -1, which clears both flags (stopping the ticker thread) and
				// restores the blue send label.
				nRegisterDlgTime--;
				if (nRegisterDlgTime >= 0) {
					// When the dialog's flag is already cleared, a tick that was still queued only
					// decrements the counter and leaves the label alone.
					if (bRegisterDlgIsRun) {
						tvRegisterDlgSendVerify
								.setText(nRegisterDlgTime
										+ getResources()
												.getString(
														R.string.register_screen_send_time));
						tvRegisterDlgSendVerify
								.setTextColor(getResources().getColor(
										R.color.gray_line));
					}
				} else {
					bRegisterDlgInCount = false;
					bRegisterDlgIsRun = false;
					tvRegisterDlgSendVerify
							.setText(getResources().getString(
									R.string.register_screen_send_verify_mob));
					tvRegisterDlgSendVerify.setTextColor(getResources()
							.getColor(R.color.blue));
				}
				break;
				
			case 14:
				// Reply to the reset-password dialog's request for an SMS code.
				String strGetVerifyRes = msg.obj.toString().trim();
				handlerGetVerifyCode(strGetVerifyRes);
				break;
				
			case 4:
				// Final reply of the password reset, sent by the thread that `handlerRetrievePwd`
				// starts.
				String strResetPwdRes = msg.obj.toString().trim();
				handlerResetPwdRes(strResetPwdRes);
				break;
				
			case 15:
				// Countdown tick for the reset-password dialog, handled like code 17 but in its
				// own method.
				handlerTimeCount();
				break;
				
			case 18:
				// Reply to the phone and code check of the reset-password dialog; on success it
				// carries the key the reset request needs.
				String strGetBackByMobRes = msg.obj.toString().trim();
				handlerRetrievePwd(strGetBackByMobRes);
				break;
				
			}

		}
	};

	/**
	 * Result of the concurrency check. With no network, an error dialog is shown. An empty reply
	 * logs "server_error" and connects anyway. JSON status "100" connects, and "102", "103" or
	 * "104" show the busy dialog. Any other status shows nothing. A "login" field is logged in
	 * every parsed case, and a parse error gives a toast.
	 */
	private void handlerConcurrentNum(String strConcurrentNum) {
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showDialog(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
		} else if (strConcurrentNum.equals("")) {
			// 当服务器没有返回结果和返回空格时添加登录日志
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Log thread: sends the saved user and server with the status text. Its reply
					// is only printed, so a failure here never changes what the user sees.
					String strRecode = DLUtils.RecordLoginStatus(
							SaveInfo.getStringValue("user_name",
									MainMenu.this),
							SaveInfo.getStringValue(
									"rdp_server",
									MainMenu.this), "server_error");
					System.out.println("JP~~~ login recode:" + strRecode);
				}
			}).start();

			// the mobile-data prompt was confirmed before the concurrency check
			loginComputer();

		} else {
			try {
				// Reaching this branch means the reply is neither empty nor sent without a
				// network. Invalid JSON or a missing "status" key ends up in the catch below.
				JSONObject jsonObject = new JSONObject(
						strConcurrentNum);
				String strStats = jsonObject.getString("status");
				// Status "100" is the only value that starts the remote connection.
				if (strStats.equals("100")) {
					loginComputer();
				} else if (strStats.equals("103")
						|| strStats.equals("102")
						|| strStats.equals("104")) {

					// This local dialog hides the `loginDialog` field, so closing the busy dialog
					// never dismisses or replaces the login dialog.
					final Dialog loginDialog = new Dialog(MainMenu.this,
							R.style.style_login_dlg);
					View view = LayoutInflater.from(MainMenu.this)
							.inflate(R.layout.dlg_server_busy, null);

					ImageView imgClose = (ImageView) view
							.findViewById(R.id.loginscreen_id_close);

					imgClose.setOnClickListener(new OnClickListener() {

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

				// Checked after the status branches, so the log is written whether the connection
				// started, the busy dialog appeared or the status was not recognised.
				if (jsonObject.has("login")) {
					final String strLog = jsonObject.getString("login");

					// 当服务器返回登录日志的时候，添加登录日志
					new Thread(new Runnable() {

						@Override
						public void run() {
							String strRecode = DLUtils.RecordLoginStatus(
									SaveInfo.getStringValue("user_name",
											MainMenu.this),
									SaveInfo.getStringValue(
											"rdp_server",
											MainMenu.this), strLog);
							System.out.println("JP~~~ login recode:" + strRecode);
						}
					}).start();

				}
			} catch (JSONException e) {
				e.printStackTrace();

				// Also reached when "status" or "login" is missing. Any remote connection or busy
				// dialog already started above stays as it is.
				DLUtils.showToast(MainMenu.this,
						getResources().getString(R.string.dlg_error_server_busy));

			}
		}
	}

	/**
	 * Binds entry `position` of `listApps` to a row view. Install state comes from comparing the
	 * installed version code with the entry's "appver". The row widgets are stored back into the
	 * map, and the install button gets a click handler. The caller must pass a position below
	 * `listApps.size()`.
	 */
	private View setAppView(final Context context, final int position, View view){
		
		final TextView tvName = (TextView) view
				.findViewById(R.id.app_name);
		final TextView tvVersion = (TextView) view
				.findViewById(R.id.app_version);
		TextView tv_size = (TextView) view
				.findViewById(R.id.app_size);
		final TextView tvInfo = (TextView) view
				.findViewById(R.id.app_descripiton);
		ImageView imgIcon = (ImageView) view
				.findViewById(R.id.app_icon);
		ImageView imgInstall = (ImageView) view
				.findViewById(R.id.plug_ins_uninstall_img);
		final Button btnInstall = (Button) view
				.findViewById(R.id.btn_app_install);

		TextView tvProgress = (TextView) view
				.findViewById(R.id.tv_app_progress);
		view.setFocusable(true); 
		view.setFocusableInTouchMode(true); 

		tvName.setText((String) listApps.get(position)
				.get("name"));
		tvVersion.setText((String) listApps.get(position)
				.get("versionName"));
		// "appsize" is parsed as a long byte count before formatting; text that is not a number
		// throws NumberFormatException and stops the binding.
		tv_size.setText(DLUtils.getFileSize(Long
				.parseLong((String) listApps.get(position)
						.get("appsize"))));
		tvInfo.setText((String) listApps.get(position)
				.get("info"));
		
		String strPackage = (String) listApps.get(position).get("package");
    	// The installed version code of the package; the else branch below treats 0 as not
    	// installed. Example with "appver" "12": installed 12 or 13 shows open, installed 10 shows
    	// update, and 0 shows install.
    	int versionCode = DLUtils.getVersionCode(context, strPackage);
    	// Starts from the not-installed icon and makes the button focusable, because a reused row
    	// may still show the icon from a previous binding.
    	imgInstall.setBackgroundResource(R.drawable.plug_ins_uninstall);
    	btnInstall.setFocusable(true);
    	if (versionCode >= Integer.parseInt((String) listApps.get(
				position).get("appver"))) {
    		imgInstall.setBackgroundResource(R.drawable.plug_ins_installed);
    		btnInstall.setText(context.getResources().getString(R.string.plug_ins_open));
    		// Marks the entry installed, so a click on the button launches the package instead of
    		// downloading it.
    		listApps.get(position).put("downloadstate", SaveApp.STATE_INSTALLED);
        } else {
			// Update case: the button text changes but "downloadstate" is kept, so what a click
			// does still depends on the state stored earlier.
			if (versionCode != 0 && versionCode < Integer.parseInt((String) listApps.get(
					position).get("appver"))) {
				btnInstall.setVisibility(View.VISIBLE);
				btnInstall.setText(context.getString(R.string.plug_ins_update));
			} else {
				
				// An entry marked installed whose package now reports no version, for example
				// after an uninstall, goes back to STATE_OFF so its button downloads again.
				if(listApps.get(position).get("downloadstate").equals(SaveApp.STATE_INSTALLED)){
					listApps.get(position).put("downloadstate", SaveApp.STATE_OFF);
				}
				btnInstall.setVisibility(View.VISIBLE);
				btnInstall.setText(context.getString(R.string.plug_ins_install));
			}			
        }
    	
    	// Moving focus to the row hands it to the install button, so remote-control navigation
    	// lands on something clickable.
    	view.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					btnInstall.requestFocus();
					btnInstall.requestFocusFromTouch();
				}
			}
		});

		// "icodata" holds the icon as a string, which `StringToImage` turns into a bitmap for the
		// row.
		imgIcon.setImageDrawable(new BitmapDrawable(
				StringToImage.stringToImage((String) listApps.get(
						position).get("icodata"))));
		final ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.plug_ins_download_progress);
		// Progress widgets start hidden on every bind; the check below shows them again only while
		// a download is in progress.
		progressBar.setVisibility(View.INVISIBLE);
		tvProgress.setVisibility(View.INVISIBLE);
		// `appDownloadHandler` gets only a position in arg2 and finds that row's widgets through
		// these map entries, so they must be stored before any download message for this row
		// arrives.
		listApps.get(position).put("progressbar", progressBar);
		listApps.get(position).put("tvprogress", tvProgress);

		// A row rebound during a download, for example by message 28 or a package broadcast, keeps
		// its progress widgets showing and its button hidden.
		if (listApps.get(position).get("downloadstate")
				.equals(SaveApp.STATE_ON)) {// 正在下载
			btnInstall.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);// 设置进度条可见
			tvProgress.setVisibility(View.VISIBLE);// 下载进度百分比可见
		}
		listApps.get(position).put("button", btnInstall);
		// STATE_OFF starts a download thread for this entry, which reports to `appDownloadHandler`
		// with the position. STATE_INSTALLED launches the package if it has a launch intent. Any
		// other state, such as a download in progress, makes the click do nothing.
		btnInstall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listApps.get(position).get("downloadstate")
						.equals(SaveApp.STATE_OFF)) {// 当未下载时
					DownLoadAPKFileThread thread = new DownLoadAPKFileThread(
							listApps.get(position), position,
							context, appDownloadHandler);// 调用下载线程
					listApps.get(position).put("thread", thread);
					thread.start();
				} else if (listApps.get(position).get("downloadstate")
						.equals(SaveApp.STATE_INSTALLED)){
					Intent mIntent = context.getPackageManager().getLaunchIntentForPackage((String)listApps.get(position).get("package"));
					if (null != mIntent)
						context.startActivity(mIntent);
				}

			}
		});
		return view;
	}

	/**
	 * 应用下载进度的handler
	 */
	private Handler appDownloadHandler = new Handler() {
		// Progress and failure messages from the app download threads. arg1 is the percent and
		// arg2 the row position, which indexes `listApps`.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DownLoadFileThread.MSG_PROGRESS:
				int progress = msg.arg1;
				int position = msg.arg2;
				ProgressBar bar = (ProgressBar) listApps.get(position).get(
						"progressbar");
				bar.setVisibility(View.VISIBLE);
				// The bar is set to the remaining share rather than the downloaded one: at 30
				// percent it is set to 70. The text next to it shows the downloaded percent.
				bar.setProgress(100 - progress);
				TextView tvProgress = (TextView) listApps.get(position).get(
						"tvprogress");
				tvProgress
						.setText(getResources().getString(
								R.string.plug_ins_downloading)
								+ progress + "%");
				tvProgress.setVisibility(View.VISIBLE);
				Button btn = (Button) listApps.get(position).get("button");
				btn.setVisibility(View.INVISIBLE);

				// At 100 percent the row goes back to STATE_OFF and every row is rebound, then the
				// installer opens files/<package>.apk. The install broadcast then triggers a
				// rebind that shows the row as installed.
				if (progress == 100) {
					
					bar.setVisibility(View.INVISIBLE);
					tvProgress.setVisibility(View.INVISIBLE);
					listApps.get(position).put("downloadstate", SaveApp.STATE_OFF);
					if (listApps !=null) {
		                for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); i++) {
		                	setAppView(MainMenu.this, i,
		    						gralleryApps.getChildAt(i));
		                }
		            }

					startActivity(DLUtils.installAPKIntent(
							MainMenu.this,
							getFilesDir().getAbsolutePath()
									+ File.separator
									+ (String) listApps.get(
											position).get("package")
									+ ".apk"));
				}
				break;
			// Failure path: the state goes back to STATE_OFF so the button starts a new download,
			// and the row's progress widgets are hidden.
			case DownLoadFileThread.MSG_FAILED:
				DLUtils.showToast(MainMenu.this, "APP 下载失败");
				int location = msg.arg2;
				listApps.get(location).put("downloadstate", SaveApp.STATE_OFF);// 下载错误，还原状态

				ProgressBar bar1 = (ProgressBar) listApps.get(location).get(
						"progressbar");
				TextView tvProgress1 = (TextView) listApps.get(location).get(
						"tvprogress");
				bar1.setVisibility(View.INVISIBLE);
				tvProgress1.setVisibility(View.INVISIBLE);

				Button btn1 = (Button) listApps.get(location).get("button");
				btn1.setVisibility(View.VISIBLE);

				if (listApps !=null) {
	                for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); i++) {
	                	setAppView(MainMenu.this, i,
	    						gralleryApps.getChildAt(i));
	                }
	            }
				break;

			}
		};
	};

	/**
	 * Refreshes the app catalogue on a background thread. The entries already known are sent as
	 * "id@ctime" pairs joined by "#"; for ids 5 and 9 with times a and b that is "5@a#9@b". Each
	 * element of the reply's "refresh" array either overwrites the saved item with the same id or
	 * is appended. Message 28 then redraws the rows.
	 */
	private void initAppsList() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				 String strOldApp = "";
                 // An empty list yields "", so the first request sends no known entries.
                 for (int i = 0; i < listApps.size(); i++) {
                         strOldApp += (listApps.get(i).get("id") + "@" + 
                         listApps.get(i).get("ctime"));
                         if (i != listApps.size() - 1) {
                                 strOldApp += "#";
                         }
                 }
                 
                 int i = 0;
                         String strApps = DLUtils.getAPPs(strOldApp);
                         
                         try {
                                 // Invalid JSON or a missing "refresh" array goes to the catch
                                 // below; no message 28 is posted then, and the rows keep their
                                 // loaded state.
                                 JSONArray array = new JSONObject(strApps).getJSONArray("refresh");

                                 for (i = 0; i < array.length(); i++) {
                                         JSONObject object = array
                                        		 .getJSONObject(i);
                                         Map<String, Object> map = new HashMap<String, Object>();
                                         
                                         map.put("id", object.getString("id"));
                                         map.put("name", object.getString("name"));

                                         map.put("info", object.getString("info"));
                                         map.put("package",
                                                         object.getString("package"));
                                         System.out.println("JP~~~ app package:" + object.getString("package"));
                                         map.put("apppath",
                                                         object.getString("apppath"));
                                         map.put("appver",
                                                         object.getString("appver"));
                                         map.put("icodata",
                                                         object.getString("icodata"));
                                         map.put("ctime", object.getString("ctime"));
                                         map.put("appsize", object.getString("appsize"));
                                         map.put("versionName", object.getString("versionName"));
                                         
                                         // Every entry from the server starts as not downloading,
                                         // whatever the saved copy held.
                                         map.put("downloadstate", SaveApp.STATE_OFF);

                                         // Duplicate ids are matched by string equality. A match
                                         // rewrites only the saved item at index j; the map
                                         // already in `listApps` is not replaced, so its shown
                                         // fields change only after the list is loaded again from
                                         // `SaveApp`.
                                         boolean bHave = false;
                                         for (int j = 0; j < listApps.size(); j++) {
                                                 if (map.get("id").equals(
                                                		 listApps.get(j).get("id"))) {
                                                         bHave = true;
                                                         SaveApp.saveAppItems(
                                                                         map, j,
                                                                         MainMenu.this);
                                                         break;
                                                 }
                                         }
                                         // A new id is appended in memory, then the count and the
                                         // new item at index size-1 are saved, so the saved list
                                         // keeps the same order as `listApps`.
                                         if (bHave == false) {
                                        	 listApps.add(map);
                                                 SaveApp.saveAppCount(
                                                		 listApps.size(),
                                                                 MainMenu.this);
                                                 SaveApp.saveAppItems(map,
                                                		 listApps.size() - 1,
                                                                 MainMenu.this);
                                         }
                                 }
                 // Posted once, after the whole array is merged, so the rows redraw only when
                 // every entry has been added.
                 if (handler != null)
                	 handler.sendEmptyMessage(28);
				 } catch (JSONException e) {
					 e.printStackTrace();
			        }
			}
		}).start();
	}

	/**
	 * Shows `dialogLinking` and asks the server for the concurrency state with the saved user,
	 * server and web port. The reply comes back as message 29, and `handlerConcurrentNum` closes
	 * the dialog.
	 */
	private void getConcurrentNum() {

		dialogLinking = DLUtils.getProgressDialog(MainMenu.this,
				getResources().getString(
						R.string.login_screen_dlg_loading));
		dialogLinking.show();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strUserName = SaveInfo.getStringValue("user_name",
						MainMenu.this);
				String strServer = SaveInfo.getStringValue("rdp_server",
						MainMenu.this);
				String strPort = SaveInfo.getStringValue("web_port",
						MainMenu.this);

				String strResult = DLUtils.getConcurrentNum(strServer,
						strPort, strUserName);

				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 29;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// `initView` must run before anything else touches the widget fields, because the menu,
		// the message-28 redraw and the auto-login all use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		initView();
		
		lnlytMenuMain.setVisibility(View.VISIBLE);
		tvTips.setVisibility(View.VISIBLE);

		// Runs before the app list is loaded, so a no-network toast can appear at start; the check
		// itself runs on its own thread.
		checkUpdate();
		
		listApps = Collections.synchronizedList(SaveApp.getAppList(MainMenu.this));// the list thread adds to it
		// The message is queued on this thread's looper, so the rows are drawn after `onCreate`
		// returns, from the saved list.
		if (handler != null) {
			 handler.sendEmptyMessage(28);
		}
		
		initPushMessage();
		
		strUserName = SaveInfo.getStringValue(
				"user_name", MainMenu.this);
		SaveInfo.getStringValue("password", MainMenu.this);
		strServerAddr = SaveInfo.getStringValue(
				"rdp_server", MainMenu.this);
		strPort = SaveInfo.getStringValue("web_port", MainMenu.this);
		
		// 保存当前账号的登录状态
		String strRemPwd = SaveInfo.getStringValue(
				"rem_password",
				MainMenu.this);
		// A remembered password counts as logged in straight away, so the menu shows the account
		// before the server answers the auto-login below.
		if (strRemPwd != null && strRemPwd.equals("1")) {
			Constants.bLogin = true;
		}

		// The catalogue refresh starts after the saved list is loaded and after the first redraw
		// has been queued.
		initAppsList();
		
		addFirstMsg();
		
		changeAccountFilter = new IntentFilter("com.lornelia.tvpc.changeaccount");
		registerReceiver(changeAccountRecerver, changeAccountFilter);
		
		if(SaveInfo.getStringValue("rem_password", MainMenu.this).equals("1")){
			strLoginFrom = "";
			// Auto-login with code 22, the same path as the login dialog. `strLoginFrom` is "" so
			// that a success resumes no action.
			getAccountInfo(strUserName, SaveInfo.getStringValue("password", MainMenu.this), 22);
		}
		
		// 获取推送过来的消息(目前是进入应用推荐)
        final String strAction = getIntent().getStringExtra("action");
        // A launch carrying action "installapp" opens on the apps panel; `bShowApps` then stops
        // Back from returning to the main panel.
        if (strAction != null) {
                if (strAction.equals("installapp")) {
                        bShowApps = true;
                        rltlytMenuSystem.setVisibility(View.INVISIBLE);
                		lnlytMenuMain.setVisibility(View.INVISIBLE);

                		rltlytApps.setVisibility(View.VISIBLE);
                		tvTips.setVisibility(View.INVISIBLE);
                		gralleryApps.requestFocus();
                		gralleryApps.requestFocusFromTouch();
                }
        }
		
		// Package broadcasts are only delivered to a filter with the "package" data scheme, so
		// without this line the receiver would never fire.
		mIntentFilter = new IntentFilter();			
		mIntentFilter.addDataScheme("package");			
		mIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");			
		mIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");			
		mIntentFilter.addAction("android.intent.action.PACKAGE_REPLACED");			
		registerReceiver(appsChangedReceriver, mIntentFilter);
		
		// Initial remote-control focus goes to the connect item; it is set last, after any switch
		// to the apps panel above.
		imgConnectPC.requestFocus();
		imgConnectPC.requestFocusFromTouch();
	}

	private void addFirstMsg() {
		
		// When no message has been stored yet, seeds one welcome message at index 0 with a "web"
		// action and the current time as "yyyy.MM.dd HH:mm:ss". The count is saved before the
		// message, and the message is stored at index count-1.
		SaveMsg.nMsgCount = SaveMsg.getMsgCount(MainMenu.this);
		if (SaveMsg.nMsgCount == 0) {
			SaveMsg.nMsgCount++;
			SaveMsg.saveMsgCount(SaveMsg.nMsgCount, MainMenu.this);

			PushMessage pushMessage = new PushMessage(getResources()
					.getString(R.string.activate_success_msg_prompt),
					new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
							.format(new Date()), "0");
			pushMessage.setStrAction("web");
			pushMessage
					.setStrActionParam("http://forum.example/forum.php?mod=viewthread&tid=3753&extra=page%3D1");

			SaveMsg.savePushMessage(pushMessage,
					SaveMsg.nMsgCount - 1, MainMenu.this);
		}
	}
		
	/**
	 * Starts the push service with the "api_key" meta value and registers a custom notification
	 * layout as builder 1. The notification resources are looked up by name with `getIdentifier`,
	 * which returns 0 for a missing name. Clicking the plug-in item runs this again.
	 */
	private void initPushMessage() {
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		PushManager.startWork(getApplicationContext(),
				0, Utils.getMetaValue(this, "api_key"));
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				getApplicationContext(), resource.getIdentifier(
						"notification_custom_builder", "layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));
		
		// The notification is removed when tapped, and it plays the default sound and vibration.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier(
				"simple_notification_icon", "drawable", pkgName));
		PushManager.setNotificationBuilder(this, 1, cBuilder);
		
	}
	
	/**
	 * Install, removal or replacement of any package rebinds every app row, so each row's install,
	 * open or update state follows the version codes it reads now.
	 */
	class MAppsChangedReceriver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the first `gralleryApps.getChildCount()` entries are rebound, so an entry with
			// no row yet is left for message 28.
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)||Intent.ACTION_PACKAGE_REMOVED.equals(action)||Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				if (listApps !=null) {
	                for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); i++) {
	                	setAppView(MainMenu.this, i,
	    						gralleryApps.getChildAt(i));
	                }
	            }
			}
			
			
		}
	}
	private MAppsChangedReceriver appsChangedReceriver = new MAppsChangedReceriver() ;
	
	/**
	 * Loop flag of the clock thread: `onResume` sets it and `onPause` clears it.
	 */
	private boolean bShow = true;
	private Thread clockThread;

	/**
	 * `clockThread` is always assigned in `onResume`, which the lifecycle runs before any
	 * `onPause`.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bShow = false;
		clockThread.interrupt();// ends its sleep: after a quick resume only the new clock runs
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onResume() {
		super.onResume();
		bShow = true;
		clockThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (bShow) {
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 21;
							msg.obj = new SimpleDateFormat("HH:mm")
									.format(new Date(System.currentTimeMillis()));
							handler.sendMessage(msg);
						}
						// Interrupting this sleep, as `onPause` does, lands in the catch and ends
						// the thread.
						Thread.sleep(60000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		clockThread.start();

		setMenuAccountView();
		
		getPCState();
		
	}

	/**
	 * "1" shows the powered-on text and "0" the off text; null, empty or any other reply leaves
	 * the label as it was.
	 */
	private void handlerUserState(
			String strUserState) {
		if (strUserState != null && !strUserState.equals("")) {
			if (strUserState.equals("1")) {
				tvPCState.setText(getResources()
						.getString(R.string.menuscreen_power_state));
			} else if (strUserState.equals("0")) {
				tvPCState.setText(getResources()
						.getString(R.string.menuscreen_off_state));
			}
		}
	}

	/**
	 * query the power state of the cloud PC when the account is activated.
	 */
	private void getPCState() {
		// Asks only when logged in, with activation state "1" and a network. The thread waits 500
		// ms, then sends the cached user and port with the server read fresh from `SaveInfo`, and
		// posts the reply as message 26.
		if (Constants.bLogin
				&& SaveInfo.getStringValue("intivating_state",
						MainMenu.this).equals("1") && NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String strServer = SaveInfo.getStringValue(
							"rdp_server",
							MainMenu.this);
					String strResult = DLUtils.getUserState(strUserName,
							strServer, strPort);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 26;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * initialization of widgets.
	 */
	public void initView() {
		// menu main
		imgHeadPortrait = (ImageView) findViewById(R.id.menuscreen_id_head_portrait);
		tvUserName = (TextView) findViewById(R.id.menuscreen_id_user_name);
		tvPCState = (TextView) findViewById(R.id.menuscreen_id_login_state);
		tvServerAddr = (TextView) findViewById(R.id.menuscreen_id_server_addr);
		imgAccountInfo = (ImageView) findViewById(R.id.menuscreen_id_account_info);
		imgSystemMsg = (ImageView) findViewById(R.id.menuscreen_id_system_msg);
		imgMall = (ImageView) findViewById(R.id.menuscreen_id_mall);
		imgLogout = (ImageView) findViewById(R.id.menuscreen_id_logout);
		imgHelp = (ImageView) findViewById(R.id.menuscreen_id_help);
		tvTime = (TextView) findViewById(R.id.menuscreen_id_time);

		lnlytMenuMain = (LinearLayout) findViewById(R.id.menuscreen_id_mainmenu);

		// menu system
		rltlytMenuSystem = (RelativeLayout) findViewById(R.id.menuscreen_id_menu_system);
		imgConnectPC = (ImageView) findViewById(R.id.menuscreen_id_connect_yunpc);
		imgCloudTray = (ImageView) findViewById(R.id.menuscreen_id_cloudtray);
		imgPlugin = (ImageView) findViewById(R.id.menuscreen_id_plugin);
		imgSystemManager = (ImageView) findViewById(R.id.menuscreen_id_system_manager);
		imgCommunityHot = (ImageView) findViewById(R.id.menuscreen_id_community_hotspot);
		imgSystemOptimization = (ImageView) findViewById(R.id.menuscreen_id_system_optimization);
		imgSystemReset = (ImageView) findViewById(R.id.menuscreen_id_system_reset);

		gralleryApps = (LinearLayout) findViewById(R.id.menuscreen_id_gallery_apps);
		rltlytApps = (RelativeLayout) findViewById(R.id.menuscreen_id_app);
		
		//提示信息的文本控件
		tvTips = (TextView) findViewById(R.id.menuscreen_id_tips);

		// Every menu item is routed to this activity's `onClick`, where the view id selects the
		// action.
		imgHeadPortrait.setOnClickListener(MainMenu.this);
		tvUserName.setOnClickListener(MainMenu.this);
		imgAccountInfo.setOnClickListener(MainMenu.this);
		imgSystemMsg.setOnClickListener(MainMenu.this);
		imgMall.setOnClickListener(MainMenu.this);
		imgLogout.setOnClickListener(MainMenu.this);
		imgHelp.setOnClickListener(MainMenu.this);
		imgConnectPC.setOnClickListener(MainMenu.this);
		imgCloudTray.setOnClickListener(MainMenu.this);
		imgPlugin.setOnClickListener(MainMenu.this);
		imgSystemManager.setOnClickListener(MainMenu.this);
		imgCommunityHot.setOnClickListener(MainMenu.this);
		imgSystemOptimization.setOnClickListener(MainMenu.this);
		imgSystemReset.setOnClickListener(MainMenu.this);
		
	}

	/**
	 * set main menu
	 */
	private void setMenuAccountView() {
		System.out.println("BY~~~ setMenuAccountView-->Constants.bLogin = "
				+ Constants.bLogin);
		// Uses only saved values, so it works before any server reply, for example at `onResume`
		// after a remembered-password start.
		if (Constants.bLogin) {
			tvUserName.setText(SaveInfo.getStringValue(
					"user_name", MainMenu.this));
			tvServerAddr.setVisibility(View.VISIBLE);
			if (SaveInfo.getStringValue(
					"rdp_server",
					MainMenu.this) != null)
				tvServerAddr
						.setText(SaveInfo.getStringValue(
								"rdp_server",
								MainMenu.this));

			tvPCState.setVisibility(View.VISIBLE);
			String strState = SaveInfo.getStringValue(
					"intivating_state", MainMenu.this);
			// States "2" and "4" show the expired text and "0" the inactive text. For "1" the
			// label keeps its text until `getPCState` fills in the power state.
			if (strState.equals("2") || strState.equals("4")) {
				tvPCState.setText(getResources().getString(
						R.string.menuscreen_pass_time));
			} else if (strState.equals("0")) {
				tvPCState
						.setText(getResources()
								.getString(
										R.string.account_info_screen_inactive));
			}
		} else {
			tvUserName.setText(getResources().getString(
					R.string.menuscreen_login_please));
			tvServerAddr.setVisibility(View.INVISIBLE);
			tvPCState.setVisibility(View.INVISIBLE);
		}
		// Always runs, so the head image follows the login state in both branches.
		setHeadPortrait();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The user-name label opens the login dialog only while it shows the please-login text,
		// that is, when not logged in.
		case R.id.menuscreen_id_user_name:
			if (tvUserName.getText().toString().trim()
					.equals(getResources().getString(R.string.menuscreen_login_please))) {
				strLoginFrom = "loginPlease";
				showLoginDialog();
			}
			break;

		case R.id.menuscreen_id_account_info:
			if (Constants.bLogin) {
				showAccountInfo();
			} else {
				strLoginFrom = ACTION_ACCOUNT_INFO;
				showLoginDialog();
			}
			break;

		case R.id.menuscreen_id_system_msg:
			if (Constants.bLogin) {
				showSystemMessage();
			} else {
				strLoginFrom = ACTION_SYSTEM_INFO;
				showLoginDialog();
			}
			break;

		// The mall, help and community items only show a QR image; they need no login or network.
		case R.id.menuscreen_id_mall:
			showQRCodeDialog(R.drawable.qr_code_buy, R.string.cloud_computer_screen_buy);
			break;

		case R.id.menuscreen_id_logout:
			
			// Logout needs a login and also needs the state label to show the powered-on text; any
			// other text shows the not-open toast.
			if (Constants.bLogin) {
				if (tvPCState.getText().toString()
						.equals(getResources().getString(R.string.menuscreen_power_state))) {
					logoutPC();
				} else {
					DLUtils.showToast(MainMenu.this, getResources().getString(R.string.menuscreen_hasnot_pc_open_yet));
				}
			} else {
				DLUtils.showToast(MainMenu.this, getResources().getString(R.string.menuscreen_hasnot_login_yet));
			}
			break;
			
		case R.id.menuscreen_id_help:
			showQRCodeDialog(R.drawable.qr_code_help, R.string.cloud_computer_screen_buy);
			break;
			
		case R.id.loginscreen_id_close:
			loginDialog.dismiss();
			break;
			
		case R.id.loginscreen_id_forget_pwd:
			showResetPwdDialog();
			break;
			
		// The login button checks the network here, and `loginComputerAccount` checks it again
		// after the empty-field checks.
		case R.id.loginscreen_id_login:
			if (NetWorkInfo.isNetworkConnected(MainMenu.this)) {
				loginComputerAccount();
			} else {
				DLUtils.showDialog(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
			}
			break;
			
		case R.id.loginscreen_id_register:
			showRegisterDialog();
			break;
			
		// Connect, cloud tray and system manager store `strLoginFrom` before the login check, so a
		// login started from here resumes the same action.
		case R.id.menuscreen_id_connect_yunpc:
			strLoginFrom = ACTION_CONNECT_YUNPC;
			if (!Constants.bLogin) {
				showLoginDialog();
			} else {
				connectCloudPC();
			}
			break;

		case R.id.menuscreen_id_cloudtray:
			strLoginFrom = ACTION_CLOUD_TRAY;
			if (!Constants.bLogin) {
				showLoginDialog();
			} else {
				showCloudFile();
			}
			break;

		// Opens the apps panel and remembers the plug-in item in `focusView`, so Back in
		// `onKeyDown` brings focus back to it.
		case R.id.menuscreen_id_plugin:
			initPushMessage();
			focusView = imgPlugin;
			rltlytMenuSystem.setVisibility(View.INVISIBLE);
			lnlytMenuMain.setVisibility(View.INVISIBLE);

			rltlytApps.setVisibility(View.VISIBLE);
			tvTips.setVisibility(View.INVISIBLE);
			gralleryApps.requestFocus();
			gralleryApps.requestFocusFromTouch();
			break;

		case R.id.menuscreen_id_system_manager:
			focusView = imgSystemManager;
			strLoginFrom = ACTION_SYSTEM_MANAGER;
			if (Constants.bLogin) {
				showSystemSetting();
			} else {
				showLoginDialog();
			}
			break;

		case R.id.menuscreen_id_community_hotspot:
			showQRCodeDialog(R.drawable.qr_code_community, R.string.cloud_computer_screen_buy);
			break;

		case R.id.menuscreen_id_system_optimization:
			if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
				DLUtils.showToast(MainMenu.this, getString(R.string.dlg_error_bad_network));
				return;
			}
			showSystemOptimization();
			break;
			
		// The reset count comes from `getRestoreNum`, which runs when the system panel opens. Null
		// means no reply yet and shows the server-busy toast; "0" shows the cannot-reset dialog.
		case R.id.menuscreen_id_system_reset:
			if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
				DLUtils.showToast(MainMenu.this, getString(R.string.dlg_error_bad_network));
				return;
			}

			if (strSurplusNum != null && !strSurplusNum.equals("0")) {
				showSystemReset();
			} else if (strSurplusNum != null && strSurplusNum.equals("0")) {
				DLUtils.showDialog(MainMenu.this, getResources()
						.getString(R.string.menuscreen_system_cannot_reset));
			} else {
				DLUtils.showToast(MainMenu.this, getResources()
						.getString(R.string.menuscreen_system_server_busy));
			}
			break;
		}
	}

	/**
	 * connection to CloudServer
	 */
	private void connectCloudPC() {
		// Connects only when the account is active. On mobile data the user confirms first; on any
		// other network the concurrency check starts at once.
		if (bAccountNormal()) {
			if (NetWorkInfo.isNetworkConnected(MainMenu.this)) {
				if (NetWorkInfo.getCurrentNetType(MainMenu.this) == ConnectivityManager.TYPE_MOBILE) {
					showMobileDialog();
				} else { 
					getConcurrentNum();
				}
			} else {
				DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
			}
		}
	}

	/**
	 * Returns true only for state "1". Expired states "2" and "4" toast. State "0" starts
	 * activation and returns false; the activation reply (19) leads to a re-login (20), whose
	 * handler calls `handlerFromDifferent` to resume the action. Any other value returns false
	 * silently.
	 */
	private boolean bAccountNormal() {
		String strState = SaveInfo.getStringValue(
				"intivating_state", MainMenu.this);
		if (strState.equals("1")) {
			return true;
		} else if (strState.equals("2") || strState.equals("4")) {
			DLUtils.showToast(MainMenu.this, getResources().getString(R.string.cloud_computer_screen_dlg_deadline));
		} else if (strState.equals("0")) {
			dialogActivting = DLUtils.getProgressDialog(MainMenu.this, getResources().getString(R.string.login_screen_dlg_loading));
			dialogActivting.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					String strUserName = SaveInfo.getStringValue(
							"user_name", MainMenu.this);
					String strPassword = SaveInfo.getStringValue(
							"password", MainMenu.this);
					String strResult = DLUtils.ActivatYunPC(strUserName,
							strPassword, "2");

					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 19;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
		return false;
	}

	/**
	 * show CloudFile Activity
	 */
	private void showCloudFile() {
		// Opens the cloud-file screen only when the account is active; with state "0" activation
		// starts instead.
		if (bAccountNormal()) {
			Intent cloudTrayIntent = new Intent(MainMenu.this,
					CloudFileActivity.class);
			startActivity(cloudTrayIntent);
		}
	}

	/**
	 * show System Setting
	 */
	private void showSystemSetting() {
		// The reset count is requested before the panel appears, so `strSurplusNum` may still hold
		// an old value or null until message 25 arrives.
		if (bAccountNormal()) {
			getRestoreNum();

			rltlytMenuSystem.setVisibility(View.VISIBLE);
			lnlytMenuMain.setVisibility(View.INVISIBLE);
			tvTips.setVisibility(View.INVISIBLE);
			imgSystemOptimization.requestFocus();
			imgSystemOptimization.requestFocusFromTouch();
		}
	}
	
	/**
	 * show Account Information
	 */
	private void showAccountInfo() {
		// The same InformationActivity serves account info and system messages; the "action" extra
		// selects between them, "0" here and "1" in `showSystemMessage`.
		Intent intent = new Intent(MainMenu.this, InformationActivity.class);
		intent.putExtra("action", "0");
		startActivity(intent);
	}

	/**
	 * show System Message
	 */
	private void showSystemMessage() {
		Intent intent = new Intent(MainMenu.this, InformationActivity.class);
		intent.putExtra("action", "1");
		startActivity(intent);
	}

	/**
	 * show System Optimization
	 */
	private void showSystemOptimization() {
		// Confirmation dialog built from the update layout with new texts. Confirming checks the
		// network again, then sends the optimisation request with the cached fields; the reply
		// comes back as message 23.
		final Dialog dialog = new Dialog(MainMenu.this,
				R.style.style_dlg_fillet);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		ImageView imgClose = (ImageView) view
				.findViewById(R.id.loginscreen_id_close);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);

		btnUpdate.setText(getResources().getString(
				R.string.menuscreen_system_optimization_btn));
		btnCancel.setText(getResources().getString(
				R.string.menuscreen_system_cancle_btn));
		tvTextView.setText(getResources().getString(
				R.string.menuscreen_system_optimization));

		btnUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
					DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
				} else {
					dialogOptimizing = DLUtils
							.getProgressDialog(
									MainMenu.this,
									getResources()
											.getString(
													R.string.menuscreen_system_dlg_optimization));
					dialogOptimizing.show();

					new Thread(new Runnable() {

						@Override
						public void run() {
							String strResult = DLUtils.systemOptimization(
									strUserName, strServerAddr, strPort);
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 23;
								msg.obj = strResult;
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * show Login Dialog
	 */
	private void showLoginDialog() {
		// Each call builds a new dialog and replaces the widget fields with its views. The
		// forget-password, login and register views go to this activity's `onClick`, while the
		// close icon gets its own listener.
		loginDialog = new Dialog(MainMenu.this, R.style.style_login_dlg);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_login, null);
		edtAccount = (EditText) view.findViewById(R.id.loginscreen_id_account);
		edtPwd = (EditText) view.findViewById(R.id.loginscreen_id_pwd);
		cbRemeberPwd = (CheckBox) view.findViewById(R.id.loginscreen_id_checkbox);
		tvForgetPwd = (TextView) view.findViewById(R.id.loginscreen_id_forget_pwd);
		imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		btnLogin = (Button) view.findViewById(R.id.loginscreen_id_login);
		btnRegister = (Button) view.findViewById(R.id.loginscreen_id_register);

		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loginDialog.dismiss();
			}
		});
		tvForgetPwd.setOnClickListener(MainMenu.this);
		btnLogin.setOnClickListener(MainMenu.this);
		btnRegister.setOnClickListener(MainMenu.this);
		
		edtAccount.setText(SaveInfo.getStringValue("user_name", MainMenu.this));
		// With remember-password on, the saved password is filled in and the box checked, so a
		// plain confirm logs in with the stored values.
		if (SaveInfo.getStringValue("rem_password", MainMenu.this).equals("1")) {
			edtPwd.setText(SaveInfo.getStringValue("password", MainMenu.this));
			cbRemeberPwd.setChecked(true);
		}
		
		tvForgetPwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tvForgetPwd.setTextColor(Color.parseColor("#0084ff"));
				} else {
					tvForgetPwd.setTextColor(Color.parseColor("#666666"));
				}
			}
		});
		
		edtAccount.requestFocus();
		
		loginDialog.setContentView(view);
		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.setCancelable(true);
		loginDialog.show();
	}
	
	/**
	 * show QR Code Dialog
	 */
	private void showQRCodeDialog(int iImgRes, int iTextRes) {
		// Shows the given image and text resource in a dialog that only closes through its close
		// icon or the Back key.
		final Dialog dialog = new Dialog(MainMenu.this, R.style.style_login_dlg);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_qr_code, null);
		ImageView imgQRCode = (ImageView) view.findViewById(R.id.dlg_img);
		TextView tvDescripition = (TextView) view.findViewById(R.id.dlg_img_descripition);
		imgQRCode.setImageResource(iImgRes);
		tvDescripition.setText(getResources().getString(iTextRes));
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * show Register Dialog
	 */
	private void showRegisterDialog() {
		// Builds the register dialog. Send-verify starts a code request (message 3) and a
		// once-per-second ticker (message 17). Register sends name, password, phone and code
		// (message 13).
		dlgRegister = new Dialog(MainMenu.this, R.style.style_login_dlg);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_register, null);
		ImageView imgClose;

		imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);

		edtRegisterDlgUserName = (EditText) view
				.findViewById(R.id.registerscreen_id_uname);
		edtRegisterDlgPhoneNum = (EditText) view
				.findViewById(R.id.registrscreen_id_phone_num);
		edtRegisterDlgVerifyCode = (EditText) view
				.findViewById(R.id.registerscreen_input_verify_code);
		tvRegisterDlgSendVerify = (TextView) view
				.findViewById(R.id.registerscreen_id_send_verify);
		nRegisterDlgTime = 60;
		edtRegisterDlgPwd = (EditText) view
				.findViewById(R.id.registerscreen_id_upwd);
		btnRegisterDlgRegister = (Button) view
				.findViewById(R.id.registerscreen_id_register);

		btnRegisterDlgRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strPhoneNume = edtRegisterDlgPhoneNum.getText()
						.toString().trim();
				final String strVerifyCode = edtRegisterDlgVerifyCode.getText()
						.toString().trim();
				final String strUname = edtRegisterDlgUserName.getText()
						.toString().trim();
				final String strUpwd = edtRegisterDlgPwd.getText().toString()
						.trim();
				// Fields are checked in order: phone, code, name, password, then the network. The
				// phone must be exactly 11 characters after trimming, so "1380000000" with 10
				// digits is rejected.
				if (strPhoneNume.equals("") || strPhoneNume.length() != 11) {
					DLUtils.showDialog(
							MainMenu.this,
							getResources().getString(
									R.string.register_screen_input_phone_num));
				} else if (strVerifyCode.equals("")) {
					DLUtils.showDialog(
							MainMenu.this,
							getResources().getString(
									R.string.forget_pwd_screen_input_verify_code));
				} else if (strUname.equals("")) {
					DLUtils.showDialog(MainMenu.this,
							getResources().getString(R.string.register_screen_input_username));
				} else if (strUpwd.equals("")) {
					DLUtils.showDialog(MainMenu.this,
							getResources().getString(R.string.register_screen_input_password));
				} else {
					if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
						DLUtils.showToast(
								MainMenu.this,
								getResources().getString(
										R.string.dlg_error_bad_network));
						return;
					}
					dialogLinking = DLUtils.getProgressDialog(MainMenu.this,
							getResources().getString(
									R.string.login_screen_dlg_loading));
					dialogLinking.show();

					new Thread(new Runnable() {

						@Override
						public void run() {
							String strMobRegisterRes = DLUtils
									.userMobRegister(strUname, strUpwd,
											strPhoneNume, strVerifyCode);
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 13;
								msg.obj = strMobRegisterRes;
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});

		tvRegisterDlgSendVerify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String phoneNum = edtRegisterDlgPhoneNum.getText()
						.toString().trim();
				// The same 11-character rule applies here. When no countdown is running, a code
				// request and a new countdown ticker start together.
				if (phoneNum.equals("") || phoneNum.length() != 11) {
					DLUtils.showDialog(
							MainMenu.this,
							getResources().getString(
									R.string.register_screen_input_phone_num));
					return;
				}
				if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
					DLUtils.showToast(
							MainMenu.this,
							getResources().getString(
									R.string.dlg_error_bad_network));
					return;
				}
				if (!bRegisterDlgInCount) {
					if (NetWorkInfo.isNetworkConnected(MainMenu.this)) {
						bRegisterDlgInCount = true;
						bRegisterDlgIsRun = true;

						// 接收手机验证码
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strPhoneRegisterRes = DLUtils
										.getVerificationCode(phoneNum);
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 3;
									msg.obj = strPhoneRegisterRes;
									handler.sendMessage(msg);
								}
							}
						}).start();

						// Both the counter and the run flag are reset before the ticker starts, so
						// the first tick shows 59.
						nRegisterDlgTime = 60;
						new Thread(new Runnable() {

							@Override
							public void run() {
								// The loop stops once `bRegisterDlgIsRun` is cleared by the end of
								// the countdown, a failed code request or a successful
								// registration.
								while (bRegisterDlgIsRun) {
									if (handler != null) {
										Message msg = handler.obtainMessage();
										msg.what = 17;
										handler.sendMessage(msg);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
							}

						}).start();
					} else {
						DLUtils.showToast(
								MainMenu.this,
								getResources().getString(
										R.string.dlg_error_bad_network));
					}
				}
			}
		});

		if (imgClose != null) {
			imgClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgRegister.dismiss();
				}
			});
		}
		edtRegisterDlgPhoneNum.requestFocus();
		dlgRegister.setContentView(view);
		dlgRegister.setCanceledOnTouchOutside(false);
		dlgRegister.setCancelable(true);
		dlgRegister.show();
	}

	/**
	 * Success is recognised only by an exact match with the registration-ok string resource; any
	 * other non-empty reply is shown as is. On success the entered name, password and phone are
	 * saved after 5 seconds or on close, and the register dialog is closed. This does not log in.
	 */
	private void handlerRegisterResult(String strRegisterResult) {
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if ((strRegisterResult == null || strRegisterResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strRegisterResult == null || strRegisterResult.equals("")) {
			DLUtils.showDialog(MainMenu.this, getResources().getString(R.string.dlg_error_server_busy));
		} else {
			if (strRegisterResult.equals(getResources().getString(R.string.register_screen_mob_regist_ok))) {
				final Dialog mDialog = new Dialog(MainMenu.this,
						R.style.style_dlg_fillet);
				View view = LayoutInflater.from(MainMenu.this).inflate(
						R.layout.dlg_text_button, null);
				TextView tvMessage = (TextView) view
						.findViewById(R.id.dlg_message);
				tvMessage.setText(getResources().getString(R.string.dlg_error_mob_register_ok));
				ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
				// The timer and the close icon do the same work, and each cancels the timer so it
				// runs only once.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						mDialog.dismiss();
						if (dlgRegister != null && dlgRegister.isShowing()) {
							dlgRegister.dismiss();
						}
						bRegisterDlgIsRun = false;
						SaveInfo.saveStringInfo("user_name", edtRegisterDlgUserName.getText().toString().trim(), MainMenu.this);
						SaveInfo.saveStringInfo("password", edtRegisterDlgPwd.getText().toString().trim(), MainMenu.this);
						SaveInfo.saveStringInfo("reg_phone", edtRegisterDlgPhoneNum.getText().toString().trim(), MainMenu.this);
						
						t.cancel();
					}
				}, 5000);
				
				imgClose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (dlgRegister != null && dlgRegister.isShowing()) {
							dlgRegister.dismiss();
						}
						bRegisterDlgIsRun = false;
						SaveInfo.saveStringInfo("user_name", edtRegisterDlgUserName.getText().toString().trim(), MainMenu.this);
						SaveInfo.saveStringInfo("password", edtRegisterDlgPwd.getText().toString().trim(), MainMenu.this);
						SaveInfo.saveStringInfo("reg_phone", edtRegisterDlgPhoneNum.getText().toString().trim(), MainMenu.this);
						
						t.cancel();
					}
				});
				mDialog.setContentView(view);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);
				mDialog.show();

			} else {
				DLUtils.showDialog(MainMenu.this, strRegisterResult);
			}
		}
	}

	/**
	 * An empty reply or a reply with "success" other than "true" stops the countdown and restores
	 * the send label. A parse failure clears only `bRegisterDlgInCount`, so the label keeps
	 * counting until its countdown ends.
	 */
	private void handlerVerifyCode(String strMobRegisterRes) {
		if (strMobRegisterRes == null || strMobRegisterRes.equals("")) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
			bRegisterDlgIsRun = false;
			bRegisterDlgInCount = false;
			tvRegisterDlgSendVerify.setText(getResources().getString(
					R.string.register_screen_send_verify_mob));
			tvRegisterDlgSendVerify.setTextColor(getResources().getColor(
					R.color.blue));
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(strMobRegisterRes);
			if (jsonObject.getString("success").equals("true")) {
				DLUtils.showToast(MainMenu.this, getResources().getString(
						R.string.register_screen_send_verifyconde_to_phone));
			} else {
				DLUtils.showDialog(MainMenu.this, jsonObject.getString("msg"));
				bRegisterDlgInCount = false;
				bRegisterDlgIsRun = false;
				tvRegisterDlgSendVerify.setText(getResources().getString(
						R.string.register_screen_send_verify_mob));
				tvRegisterDlgSendVerify.setTextColor(getResources().getColor(
						R.color.blue));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bRegisterDlgInCount = false;
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		}

	}

	/**
	 * show Reset Password Dialog
	 */
	private void showResetPwdDialog() {
		// Builds the reset-password dialog. Send-verify asks for a code (14) and ticks a countdown
		// (15). Confirm checks the phone and code (18), and on success `handlerRetrievePwd` sends
		// the new password with the returned key (4).
		ImageView imgClose;
		dlgResetPwd = new Dialog(MainMenu.this, R.style.style_login_dlg);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_reset_pwd, null);

		final EditText edtResetPwdDlgPhoneNum = (EditText) view
				.findViewById(R.id.forgetpwdscreen_id_input_phonenum);
		final EditText edtResetPwdDlgVerifyCode = (EditText) view
				.findViewById(R.id.forgetpwdscreen_input_verify_code);
		tvResetPwdDlgSendVerifyCode = (TextView) view
				.findViewById(R.id.forgetpwdscreen_id_send_verify);

		final EditText edtResetPwdDlgNewPwd = (EditText) view
				.findViewById(R.id.resetpwdscreen_id_new_password);
		final EditText edtResetPwdDlgConfirmPwd = (EditText) view
				.findViewById(R.id.resetpwdscreen_id_confirm_password);
		btnResetPwdDlgConfrim = (Button) view
				.findViewById(R.id.reset_pwd_screen_confirm);

		tvResetPwdDlgSendVerifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strPhoneNum = edtResetPwdDlgPhoneNum.getText()
						.toString().trim();
				if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
					DLUtils.showDialog(MainMenu.this, getResources()
							.getString(R.string.forget_pwd_screen_input_mob));
					return;
				}
				// While a countdown runs, the tap does nothing, so no second code request or
				// ticker thread starts.
				if (!bResetPwdDlgInCount) {
					if (NetWorkInfo.isNetworkConnected(MainMenu.this)) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								String getVerifyRes = DLUtils
										.getRetrievePwdVerifyCode(strPhoneNum);
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 14;
									msg.obj = getVerifyRes;
									handler.sendMessage(msg);
								}
							}
						}).start();
						bResetPwdDlgInCount = true;
						bResetPwdDlgIsRun = true;
						nResetPwdDlgTime = 60;
						new Thread(new Runnable() {

							@Override
							public void run() {
								while (bResetPwdDlgIsRun) {
									if (handler != null) {
										Message msg = handler.obtainMessage();
										msg.what = 15;
										handler.sendMessage(msg);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();
					} else {
						DLUtils.showToast(
								MainMenu.this,
								getResources().getString(
										R.string.dlg_error_bad_network));
					}
				}
			}
		});

		btnResetPwdDlgConfrim.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored in fields, not locals, because `handlerRetrievePwd` reads the phone and
				// both passwords later when it sends the final reset request.
				strVerifyCode = edtResetPwdDlgVerifyCode.getText().toString()
						.trim();
				strPhoneNum = edtResetPwdDlgPhoneNum.getText().toString()
						.trim();
				strNewPwd = edtResetPwdDlgNewPwd.getText().toString().trim();
				strConfirmPwd = edtResetPwdDlgConfirmPwd.getText().toString()
						.trim();
				if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
					DLUtils.showDialog(MainMenu.this, getResources()
							.getString(R.string.forget_pwd_screen_input_mob));
					return;
				} else if (strVerifyCode.equals("")) {
					DLUtils.showDialog(
							MainMenu.this,
							getResources().getString(
									R.string.forget_pwd_screen_input_verify_code));
					return;
				} else if (strNewPwd.equals("") || strNewPwd.length() < 7
						|| strNewPwd.length() > 15) {
					// The new password must be 7 to 15 characters after trimming: 6 or 16
					// characters are rejected, 7 through 15 pass.
					DLUtils.showDialog(MainMenu.this,
							"请输入7到11位，由字母和数字组成的新密码！");
					return;
				}
				if (strConfirmPwd.equals("")) {
					DLUtils.showDialog(MainMenu.this, "确认新密码不能为空！");
					return;
				}
				// Both entries must match exactly after trimming.
				if (!strConfirmPwd.equals(strNewPwd)) {
					DLUtils.showDialog(MainMenu.this, "两次密码输入不一致！");
					return;
				}

				if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
					DLUtils.showToast(MainMenu.this,
							getResources().getString(R.string.dlg_error_bad_network));
					return;
				}

				dialogLinking = DLUtils.getProgressDialog(MainMenu.this, getResources()
						.getString(R.string.login_screen_dlg_loading));
				dialogLinking.show();

				new Thread(new Runnable() {

					@Override
					public void run() {
						String strGetBackByMobRes = DLUtils
								.getRetrievePwdThrowMob(strPhoneNum,
										strVerifyCode);
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 18;
							msg.obj = strGetBackByMobRes;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});

		imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		if (imgClose != null) {
			imgClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgResetPwd.dismiss();
				}
			});
		}
		edtResetPwdDlgPhoneNum.requestFocus();
		dlgResetPwd.setContentView(view);
		dlgResetPwd.setCanceledOnTouchOutside(false);
		dlgResetPwd.setCancelable(true);
		dlgResetPwd.show();
	}

	/**
	 * 注销云电脑
	 */
	private void logoutPC() {
		// Sends the cached user and port with the server read fresh from `SaveInfo`; the reply
		// comes back as message 27. Without a network, only an error dialog appears.
		if (NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			dialogLogouting = DLUtils.getProgressDialogCancle(
					MainMenu.this,
					getResources().getString(
							R.string.menuscreen_screen_loginouting));
			dialogLogouting.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					String strServer = SaveInfo.getStringValue(
							"rdp_server",
							MainMenu.this);
					String strResult = DLUtils.logoutRemotePC(
							strUserName, strServer, strPort);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 27;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			DLUtils.showDialog(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
		}
	}

	/**
	 * A reply containing "C0101" shows the success text and sets the label to off, which blocks a
	 * second logout. "C0100" shows the failure text, and any other non-empty reply shows nothing.
	 */
	private void handlerLoginout(String strLogoutResult) {
		if (dialogLogouting != null && dialogLogouting.isShowing()) {
			dialogLogouting.dismiss();
		}
		if ((strLogoutResult == null || strLogoutResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showDialog(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strLogoutResult == null || strLogoutResult.equals("")) {
			DLUtils.showDialog(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		} else {
			if (strLogoutResult.contains("C0101")) {

				DLUtils.showDialog(MainMenu.this,
						getResources().getString(R.string.menuscreen_loginout_success));
				tvPCState.setText(getString(R.string.menuscreen_off_state));
			} else if (strLogoutResult.contains("C0100")) {
				DLUtils.showDialog(MainMenu.this,
						getResources().getString(R.string.menuscreen_loginout_fail));
			}
		}
	}

	/**
	 * 设置头像
	 */
	private void setHeadPortrait() {
		// When logged in and files/headportrait.jpg exists, the photo is scaled to 85 by 90 with
		// corner radius 3. If that fails or the bitmap is null, the bundled not-logged-in image is
		// used with the same size.
		Bitmap bitmap = null;
		if (Constants.bLogin) {
			try {
				String strHeadPortraitPath = getFilesDir().getAbsolutePath()
						+ File.separator + "headportrait.jpg";

				File file = new File(strHeadPortraitPath);
				if (file.exists()) {
					System.out.println("BY~~~ MainMenu-->setHeadPortrait-->file = " + file);
					bitmap = BitmapFactory.decodeFile(strHeadPortraitPath);
					imgHeadPortrait.setImageBitmap(DLUtils.toRoundCorner(
							DLUtils.toAppointSize(bitmap, 85, 90), 3));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu_head_portrait_not_login);
			imgHeadPortrait.setImageBitmap(DLUtils.toRoundCorner(
					DLUtils.toAppointSize(bitmap, 85, 90), 3));
		}
	}

	/**
	 * 由登录对话框来登录账号
	 */
	private void loginComputerAccount() {

		// Reads the trimmed account and password from the login dialog. After the empty and
		// network checks it shows `dialogLinking` and requests a login with code 22.
		String strUserName = edtAccount.getText().toString().trim();
		String strPassword = edtPwd.getText().toString().trim();
		if (strUserName.equals("")) {
			DLUtils.showToast(
					MainMenu.this,
					getResources().getString(
							R.string.login_screen_input_username));
		} else if (strPassword.equals("")) {
			DLUtils.showToast(
					MainMenu.this,
					getResources().getString(
							R.string.login_screen_input_password));
		} else {
			if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
				DLUtils.showToast(
						MainMenu.this,
						getResources().getString(
								R.string.dlg_error_bad_network));
				return;
			}
			dialogLinking = DLUtils.getProgressDialog(
					MainMenu.this,
					getResources().getString(
							R.string.login_screen_dlg_loading));
			dialogLinking.show();
			getAccountInfo(strUserName, strPassword, 22);
		}
	}

	/**
	 * Handles every code-22 reply. A reply containing "CO103" means rejected credentials.
	 * Otherwise the reply is saved, activation starts for state "0", the menu is refreshed, the
	 * login dialog closes, the pending action resumes and the head image downloads.
	 */
	private void handlerAccountLoginResult(String strResult) {
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if ((strResult == null || strResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
		} else if (strResult == null || strResult.equals("")) {
			DLUtils.showDialog(MainMenu.this, getResources().getString(R.string.dlg_error_server_busy));
		} else {
			if (strResult.contains("CO103")) {
				Constants.bLogin = false; // a remembered password may be out of date
				setMenuAccountView();
				DLUtils.showDialog(MainMenu.this,
						getResources().getString(R.string.dlg_error_username_pwd));
			} else {
				// Null during the startup auto-login, so the remember flag and the typed values
				// are only saved after a dialog login.
				if (cbRemeberPwd != null) {
					if (cbRemeberPwd.isChecked()) {
						SaveInfo.saveStringInfo("rem_password", "1", MainMenu.this);
					} else {
						SaveInfo.saveStringInfo("rem_password", "0", MainMenu.this);
					}
				}

				// The typed values are saved first; `accountSave` then overwrites "user_name" and
				// "password" with the name and decrypted password from the reply.
				if (edtAccount != null) {
					SaveInfo.saveStringInfo("user_name", edtAccount.getText().toString(), MainMenu.this);
				}
				if (edtPwd != null) {
					SaveInfo.saveStringInfo("password", edtPwd.getText().toString(), MainMenu.this);
				}

				// `accountSave` has already cleared the login flag and shown a toast, so this
				// handler only stops.
				if (!accountSave(strResult)) {
					return;
				}

				// 未激活时先激活云电脑
				try {
					final String strUserName = SaveInfo.getStringValue("user_name", MainMenu.this);
					final String strPassword = SaveInfo.getStringValue("password", MainMenu.this);
					String strState = SaveInfo.getStringValue("intivating_state", MainMenu.this);
					// State "0" starts activation. Its reply (19) goes to `handActiveYunPC`, then
					// a re-login (20), then `handlerLoginAgainResult`, which resumes the pending
					// action.
					if (strState.equals("0")) {

						dialogActivting = DLUtils.getProgressDialog(MainMenu.this, getResources().getString(R.string.login_screen_dlg_loading));
						dialogActivting.show();
						
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strResult = DLUtils.ActivatYunPC(strUserName, strPassword, "2");
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 19;
									msg.obj = strResult;
									handler.sendMessage(msg);
								}
							}
						}).start();
					} 
				} catch (Exception e) {  
					e.printStackTrace();
					DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_server_busy));
				}
				
				// The cached fields must be refreshed here, because the optimisation, reset and
				// logout threads read them and not `SaveInfo`.
				strUserName = SaveInfo.getStringValue("user_name", MainMenu.this);
				strServerAddr = SaveInfo.getStringValue("rdp_server", MainMenu.this);
				strPort = SaveInfo.getStringValue("web_port", MainMenu.this);
				Constants.bLogin = true;

				tvUserName.setText(SaveInfo.getStringValue("user_name", MainMenu.this));
				tvServerAddr.setVisibility(View.VISIBLE);
				String strState = SaveInfo.getStringValue("intivating_state", MainMenu.this);
				tvPCState.setVisibility(View.VISIBLE);
				if (strState.equals("2") || strState.equals("4")) {
					tvPCState.setText(getResources().getString(R.string.menuscreen_pass_time));
				} else if (strState.equals("0")) {
					tvPCState.setText(getResources().getString(R.string.account_info_screen_inactive));
				}

				if (loginDialog != null && loginDialog.isShowing()) {
					loginDialog.dismiss();
				}

				if (!strState.equals("0")) // else the re-login after the activation goes on
					handlerFromDifferent();
				
				getPCState();
				
				// 下载头像
				if (NetWorkInfo.isNetworkConnected(MainMenu.this) && SaveInfo.getStringValue("rdp_server", MainMenu.this) != null) {
					tvServerAddr.setText(SaveInfo.getStringValue("rdp_server", MainMenu.this));
					new Thread(new Runnable() {

						@Override
						public void run() {
							String strHeadPortrait = DLUtils.getHeadPortrait(
									SaveInfo.getStringValue("user_name",
											MainMenu.this),
									SaveInfo.getStringValue("password",
											MainMenu.this));
							new DownLoadFileThread(strHeadPortrait,
									"headportrait.jpg", getFilesDir()
											.getAbsolutePath(),
									handlerHeadPortrait).start();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * 处理从不同地方进行其他后操作
	 */
	private void handlerFromDifferent() {
		// Resumes the action stored before the login; "" or "loginPlease" match no branch and
		// nothing happens.
		if (strLoginFrom.equals(ACTION_CONNECT_YUNPC)) {
			connectCloudPC();
		} else if (strLoginFrom.equals(ACTION_SYSTEM_MANAGER)) {
			showSystemSetting();
		} else if (strLoginFrom.equals(ACTION_CLOUD_TRAY)) {
			showCloudFile();
		} else if (strLoginFrom.equals(ACTION_SYSTEM_INFO)) {
			showSystemMessage();
		} else if (strLoginFrom.equals(ACTION_ACCOUNT_INFO)) {
			showAccountInfo();
		}

	}

	/**
	 * Saves a login reply into `SaveInfo`. The required keys are read before anything is written,
	 * so a missing one throws before any save, clears the login flag, shows a toast and returns
	 * false. Optional keys default to "", and "deleted" "1" stores state "4".
	 */
	private boolean accountSave(String strResult) {
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			String strServer = jsonObject.getString("serip");

			String strEmail = jsonObject.getString("uemail");
			String strRole = jsonObject.getString("role");
			String strRegTime = jsonObject.getString("regtime");
			String strEndTime = jsonObject.getString("endtime");

			String strRegCloudTime = jsonObject.getString("regcloudtime");
			String strState = jsonObject.getString("state");
			String strRdpPort = jsonObject.getString("rdpport");
			String strWebPort = jsonObject.getString("webport");
			String strUserName = jsonObject.getString("uname");
			// The password arrives encrypted and is stored decrypted, because `loginComputer`
			// writes it into the connection file and the re-login sends it again. A decryption
			// error aborts the whole save through the catch below.
			String strPassword = DLUtils.decryptionWithKey(jsonObject.getString("upasswd"));
			
			String strVip = "";
			try {
				strVip = jsonObject.getString("vip");
			} catch (Exception e1) {
				e1.printStackTrace();
				
			}
			
			String strPushTag = "";
			try {
				strPushTag = jsonObject.getString("push_tag");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strUseTime = "";
			try {
				strUseTime = jsonObject.getString("usetime");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strConfig = "";
			try {
				strConfig = jsonObject.getString("config");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strPhone = "";
			try {
				strPhone = jsonObject.getString("phone");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strVisionName = "";
			try {
				strVisionName = jsonObject.getString("vipVersionName");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strRegion = "";
			try {
				strRegion = jsonObject.getString("region");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			String strDelete = "";
			try {
				strDelete = jsonObject.getString("deleted");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			SaveInfo.saveStringInfo("rdp_server", strServer, MainMenu.this);
			SaveInfo.saveStringInfo("reg_email", strEmail, MainMenu.this);
			SaveInfo.saveStringInfo("role", strRole, MainMenu.this);
			SaveInfo.saveStringInfo("reg_time", strRegTime, MainMenu.this);
			SaveInfo.saveStringInfo("reg_cloud_time", strRegCloudTime, MainMenu.this);
			SaveInfo.saveStringInfo("end_time", strEndTime, MainMenu.this);
			
			// The menu and `bAccountNormal` treat state "4" like the expired state "2", so a
			// deleted account cannot connect.
			if (strDelete.equals("1")) {
				SaveInfo.saveStringInfo("intivating_state", "4", MainMenu.this);//表示用户被删除
			} else {
				SaveInfo.saveStringInfo("intivating_state", strState, MainMenu.this);
			}
			
			SaveInfo.saveStringInfo("rdp_port", strRdpPort, MainMenu.this);
			SaveInfo.saveStringInfo("rdp_config", strConfig, MainMenu.this);
			SaveInfo.saveStringInfo("web_port", strWebPort, MainMenu.this);
			SaveInfo.saveStringInfo("user_name", strUserName, MainMenu.this);
			SaveInfo.saveStringInfo("password", strPassword, MainMenu.this);
			SaveInfo.saveStringInfo("reg_phone", strPhone, MainMenu.this);
			SaveInfo.saveStringInfo("version_name", strVisionName, MainMenu.this);
			SaveInfo.saveStringInfo("use_time", strUseTime, MainMenu.this);
			SaveInfo.saveStringInfo("push_tag", strPushTag, MainMenu.this);
			SaveInfo.saveStringInfo("vip", strVip, MainMenu.this);
			SaveInfo.saveStringInfo("region", strRegion, MainMenu.this);
		} catch (Exception e) {  
			e.printStackTrace();
			Constants.bLogin = false;
			DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_server_busy));
			return false;
		}
		return true;
	}

	/**
	 * Reply to the reset-password code request. "success" "true" gives a toast. Otherwise the
	 * server's "msg" is shown and the countdown stops. A parse failure only toasts and leaves the
	 * countdown running.
	 */
	private void handlerGetVerifyCode(String strGetVerifyRes) {
		if ((strGetVerifyRes == null || strGetVerifyRes.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strGetVerifyRes == null || strGetVerifyRes.equals("")) {
			DLUtils.showDialog(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strGetVerifyRes);
				if (jsonObject.getString("success").equals("true")) {
					DLUtils.showToast(
							MainMenu.this,
							getResources()
									.getString(
											R.string.forget_pwd_screen_send_verifyconde_to_phone));
				} else {
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
					bResetPwdDlgInCount = false;
					bResetPwdDlgIsRun = false;
					tvResetPwdDlgSendVerifyCode.setText(getResources()
							.getString(
									R.string.register_screen_send_verify_mob));
					tvResetPwdDlgSendVerifyCode.setTextColor(getResources()
							.getColor(R.color.blue));

				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showToast(MainMenu.this,
						getString(R.string.dlg_error_server_busy));

			}
		}
	}

	/**
	 * On "success" "true", the reply's "msg" is placed into the success text. That dialog closes
	 * itself and the reset dialog after 5 seconds or on close; otherwise "msg" is shown as the
	 * error.
	 */
	private void handlerResetPwdRes(String strRestPwdRes) {
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if ((strRestPwdRes == null || strRestPwdRes.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strRestPwdRes == null || strRestPwdRes.equals("")) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strRestPwdRes);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog mDialog = new Dialog(MainMenu.this,
							R.style.style_dlg_fillet);
					View view = LayoutInflater.from(MainMenu.this).inflate(
							R.layout.dlg_text_button, null);
					TextView tvMessage = (TextView) view
							.findViewById(R.id.dlg_message);
					tvMessage.setText("尊敬的" + jsonObject.getString("msg")
							+ "，恭喜你，修改密码成功!");

					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
					final Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							mDialog.dismiss();
							if (dlgResetPwd != null && dlgResetPwd.isShowing()) {
								dlgResetPwd.dismiss();
							}
							t.cancel();
						}
					}, 5000);
					imgClose.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							if (dlgResetPwd != null && dlgResetPwd.isShowing()) {
								dlgResetPwd.dismiss();
							}
							t.cancel();
						}
					});
					mDialog.setContentView(view);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showDialog(MainMenu.this,
						getResources().getString(R.string.dlg_error_server_busy));
			}
		}

	}

	/**
	 * Uses "> 0", so starting from 60 the label shows 59 down to 1 and is restored on the tick
	 * that reaches 0, one tick earlier than the register countdown.
	 */
	private void handlerTimeCount() {
		nResetPwdDlgTime--;
		if (nResetPwdDlgTime > 0) {
			if (bResetPwdDlgIsRun) {
				tvResetPwdDlgSendVerifyCode
						.setText(nResetPwdDlgTime
								+ getResources()
										.getString(
												R.string.forget_pwd_screen_send_time));
				tvResetPwdDlgSendVerifyCode.setTextColor(getResources()
						.getColor(R.color.gray_line));
			}
		} else {
			bResetPwdDlgInCount = false;
			bResetPwdDlgIsRun = false;
			tvResetPwdDlgSendVerifyCode.setText(getResources().getString(
					R.string.register_screen_send_verify_mob));
			tvResetPwdDlgSendVerifyCode.setTextColor(getResources().getColor(
					R.color.blue));
		}
	}

	/**
	 * The progress dialog is closed first. On success the reply's "msg" is the key that the final
	 * reset request sends along with the stored new password, confirmation and phone.
	 */
	private void handlerRetrievePwd(String strGetBackByMobRes) {
		if (dialogLinking != null && dialogLinking.isShowing()) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			dialogLinking.dismiss();
		}
		if ((strGetBackByMobRes == null || strGetBackByMobRes.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strGetBackByMobRes == null || strGetBackByMobRes.equals("")) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showDialog(MainMenu.this, getString(R.string.dlg_error_server_busy));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strGetBackByMobRes);
				if (jsonObject.getString("success").equals("true")) {

					final String strKey = jsonObject.getString("msg");

					new Thread(new Runnable() {

						@Override
						public void run() {
							String strResetPwdRes = DLUtils.resetPassword(
									strNewPwd, strConfirmPwd, strPhoneNum,
									strKey);
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 4;
								msg.obj = strResetPwdRes;
								handler.sendMessage(msg);
							}
						}
					}).start();

				} else {
					if (dialogLinking != null && dialogLinking.isShowing()) {
						dialogLinking.dismiss();
					}
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (dialogLinking != null && dialogLinking.isShowing()) {
					dialogLinking.dismiss();
				}
				DLUtils.showToast(MainMenu.this,
						getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * 生成RDP文件并连接远程电脑
	 */
	private void loginComputer() {
		// Writes the connection file from the saved user, password, server and RDP port, then
		// opens it. Any exception from `connRemote` shows the dialog offering the apps panel.
		String strUserName = SaveInfo.getStringValue(
				"user_name", MainMenu.this);
		String strPassword = SaveInfo.getStringValue("password",
				MainMenu.this);
		String strServer = SaveInfo.getStringValue("rdp_server",
				MainMenu.this);
		String strRdpPort = SaveInfo.getStringValue("rdp_port",
				MainMenu.this);

		DLUtils.makeRdpFile(MainMenu.this, strUserName, strPassword,
				strServer, strRdpPort);

		try {
			connRemote();
		} catch (Exception e) {
			showInstallAPKDialog();
		}
	}

	private void connRemote() {
		// The file is opened by ACTION_VIEW with MIME type "application/dlrdp". When no installed
		// app handles that type, `startActivity` throws ActivityNotFoundException, which
		// `loginComputer` catches.
		File file = new File("data/data/com.lornelia.cloudtv/files"
				+ File.separator + "data.rdp");
		Uri url = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setDataAndType(url, "application/dlrdp");
		startActivity(intent);
	}

	/**
	 * The same login request serves the first login (code 22) and the re-login after activation
	 * (code 20). The caller's code picks the handler, and the saved "channel_id" is sent along.
	 */
	private void getAccountInfo(final String strUserName,
			final String strPassword, final int nMsgType) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strLoginResult = DLUtils.userLogin(strUserName,
						strPassword,
						SaveInfo.getStringValue("channel_id", MainMenu.this));

				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = nMsgType;
					msg.obj = strLoginResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * show Mobile Dialog
	 */
	private void showMobileDialog() {
		// Asks before connecting over mobile data. Only the confirm button goes on to the
		// concurrency check; cancel and close only dismiss.
		final Dialog dialog = new Dialog(MainMenu.this,
				R.style.style_dlg_fillet);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
		ImageView imgClose  = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		
		btnUpdate.setText(getResources().getString(R.string.cloud_computer_screen_login));
		tvTextView.setText(getResources().getString(R.string.login_screen_mobile_login));
		btnUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getConcurrentNum();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * check whether there is Update
	 */
	private void checkUpdate() {
		// With no stored time, `time` stays 0 and the check runs. The interval is 7 * 24 * 60 * 60
		// * 1000 = 604,800,000 ms, which still fits in an int. Only the cancel and close buttons
		// of the update dialog store "check_update_time", so without an offered update the check
		// runs at every start.
		Long time = (long) 0;

		String strCheckUpdateTime = SaveInfo.getStringValue("check_update_time", MainMenu.this);
		if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
		} else {
			if (!strCheckUpdateTime.equals("")) {
				time = Long.parseLong(SaveInfo.getStringValue("check_update_time", MainMenu.this));
			}

			// 判断最近一次更新时间距离此次时间的大小，若大于7天，则检查更新
			if (System.currentTimeMillis() - time > 7 * 24 * 60 * 60 * 1000) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						String strResult = DLUtils.isUpdateAPK(MainMenu.this);

						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.obj = strResult;
							msg.what = 7;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 处理是否需要更新APK
	 */
	private void handlerUpdateReuslt(String strResult) {
		// Only a reply with "success" "true" offers an update. The "path" is URL-decoded into
		// `strAPKUpdateURL`, and confirming downloads it as DL_CLOUD_COMPUTER.apk with progress
		// reported to the main handler.
		if ((strResult == null || strResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this, getResources().getString(R.string.dlg_error_bad_network));
		} else {
			if (strResult != null && !strResult.equals("")) {
				try {
					JSONObject jsonObject = new JSONObject(strResult);
					if (jsonObject.getString("success").equals("true")) {

						strAPKUpdateURL = URLDecoder.decode(jsonObject
								.getString("path"));
						String strUpdateMsg = jsonObject.getString("msg");
						final Dialog dialog = new Dialog(MainMenu.this,
								R.style.style_dlg_fillet);
						View view = LayoutInflater.from(MainMenu.this).inflate(
								R.layout.dlg_update_apk, null);
						Button btnUpdate = (Button) view
								.findViewById(R.id.dlg_btn_update);
						Button btnCancel = (Button) view
								.findViewById(R.id.dlg_btn_cancel);
						
						TextView tvMsg = (TextView) view
								.findViewById(R.id.dlg_message);
						tvMsg.setText(strUpdateMsg);
						
						ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
						
						btnUpdate.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								dialgUpdate = new Dialog(MainMenu.this,
										R.style.style_dlg_fillet);
								View view = LayoutInflater.from(MainMenu.this)
										.inflate(R.layout.dlg_download_apk, null);
								dialgUpdate.setContentView(view);
								progressBar = (ProgressBar) view
										.findViewById(R.id.dlg_progress_bar);

								dialgUpdate.setCanceledOnTouchOutside(false);
								dialgUpdate.setCancelable(false);
								dialgUpdate.show();

								new DownLoadFileThread(strAPKUpdateURL,
										"DL_CLOUD_COMPUTER.apk",
										getFilesDir().getAbsolutePath(), handler)
										.start();

							}
						});
						btnCancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								SaveInfo.saveStringInfo("check_update_time",
										System.currentTimeMillis() + "",
										MainMenu.this);
								dialog.dismiss();
							}
						});
						
						imgClose.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								SaveInfo.saveStringInfo("check_update_time",
										System.currentTimeMillis() + "",
										MainMenu.this);
								dialog.dismiss();
							}
						});

						btnUpdate.requestFocus();
						dialog.setContentView(view);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
						dialog.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Shown when the connection file cannot be opened. Confirming switches to the apps panel
	 * without setting `focusView` or `bShowApps`.
	 */
	private void showInstallAPKDialog() {
		final Dialog dialog = new Dialog(MainMenu.this, R.style.style_dlg_fillet);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
		ImageView imgClose  = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		
		btnUpdate.setText(getResources().getString(R.string.dlg_confirm));
		tvTextView
				.setText(getResources().getString(R.string.cloud_computer_screen_install_hint));
		btnUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				rltlytMenuSystem.setVisibility(View.INVISIBLE);
				lnlytMenuMain.setVisibility(View.INVISIBLE);

				rltlytApps.setVisibility(View.VISIBLE);
				tvTips.setVisibility(View.INVISIBLE);
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		
		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 处理激活返回的结果
	 * 
	 * @param strActivateRes
	 */
	private void handActiveYunPC(String strActivateRes) {
		// "success" "true" starts the re-login that brings the new account state; any other value
		// shows the server's "msg", and invalid JSON gives a toast.
		if (dialogActivting != null && dialogActivting.isShowing()) {
			dialogActivting.dismiss();
		}
		if ((strActivateRes == null || strActivateRes.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else if (strActivateRes == null || strActivateRes.equals("")) {
			DLUtils.showDialog(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strActivateRes);
				if (jsonObject.getString("success").equals("true")) {
					loginComputerAgain();
				} else {
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showToast(MainMenu.this,
						getResources().getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * 重新登录账号
	 */
	private void loginComputerAgain() {
		// Sends the saved name and password with code 20, so the reply goes to
		// `handlerLoginAgainResult` and not to the first-login handler.
		if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {

			DLUtils.showToast(MainMenu.this,
					getResources()
							.getString(R.string.dlg_error_bad_network));
		} else {
			getAccountInfo(SaveInfo.getStringValue("user_name",
					MainMenu.this), SaveInfo.getStringValue(
					"password", MainMenu.this), 20);
		}
	}

	private void handlerLoginAgainResult(String strResult) {
		// A non-empty reply goes straight to `accountSave` without the "CO103" check, so a
		// rejected re-login only fails as unparsable JSON there. On success the cache and state
		// label are refreshed, then the pending action resumes.
		if (strResult != null && !strResult.equals("")) {
			if (!accountSave(strResult)) {
				return;
			}

			strUserName = SaveInfo.getStringValue("user_name", MainMenu.this);
			strServerAddr = SaveInfo.getStringValue("rdp_server", MainMenu.this);
			strPort = SaveInfo.getStringValue("web_port", MainMenu.this);

			String strState = SaveInfo.getStringValue("intivating_state", MainMenu.this);
			if (strState.equals("2") || strState.equals("4")) {
				tvPCState.setText(getResources().getString(R.string.menuscreen_pass_time));
			} else if (strState.equals("0")) {
				tvPCState.setText(getResources().getString(R.string.account_info_screen_inactive));
			}

			handlerFromDifferent();
			
			getPCState();
		} else if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else {
			DLUtils.showDialog(MainMenu.this,
					getResources().getString(R.string.dlg_error_server_busy));
		}
	}

	/**
	 * Closes the progress dialog. "success" "true" shows a success dialog that closes after 5
	 * seconds or on close; other replies show "msg", and parse errors show the server-busy dialog.
	 */
	private void handOptimization(String strResult) {
		if (dialogOptimizing != null && dialogOptimizing.isShowing()) {
			dialogOptimizing.dismiss();
		}

		if ((strResult == null || strResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog mDialog = new Dialog(MainMenu.this,
							R.style.style_dlg_fillet);
					View view = LayoutInflater.from(MainMenu.this).inflate(
							R.layout.dlg_text_button, null);
					TextView tvMessage = (TextView) view
							.findViewById(R.id.dlg_message);
					tvMessage
							.setText(getResources()
									.getString(
											R.string.menuscreen_system_optimization_success));
					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
					final Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							mDialog.dismiss();
							t.cancel();
						}
					}, 5000);
					
					imgClose.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							t.cancel();
						}
					});
					
					mDialog.setContentView(view);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showDialog(
						MainMenu.this,
						getResources().getString(
								R.string.dlg_error_server_busy));

			}
		}
	}

	/**
	 * Confirmation for the reset, like `showSystemOptimization`. Confirming checks the network
	 * again and sends the reset request with the cached fields; the reply comes back as message
	 * 24.
	 */
	private void showSystemReset() {
		final Dialog dialog = new Dialog(MainMenu.this,
				R.style.style_dlg_fillet);
		View view = LayoutInflater.from(MainMenu.this).inflate(
				R.layout.dlg_update_apk, null);
		Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
		ImageView imgClose = (ImageView) view
				.findViewById(R.id.loginscreen_id_close);

		btnUpdate.setText(getResources().getString(
				R.string.menuscreen_system_reset_btn));
		btnCancel.setText(getResources().getString(
				R.string.menuscreen_system_cancle_btn));
		tvTextView.setText(getResources().getString(
				R.string.menuscreen_system_reset));

		btnUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
					DLUtils.showToast(MainMenu.this,
							getResources().getString(
									R.string.dlg_error_bad_network));
				} else {
					dialogReseting = DLUtils.getProgressDialog(
							MainMenu.this,
							getResources().getString(
									R.string.menuscreen_system_dlg_reset));
					dialogReseting.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							String strResult = DLUtils.systemReset(strUserName,
									strServerAddr, strPort);
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 24;
								msg.obj = strResult;
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Handled like the optimisation reply: the progress dialog closes, "success" "true" shows a
	 * 5-second success dialog, and other replies show "msg".
	 */
	private void handReset(String strResult) {
		if (dialogReseting != null && dialogReseting.isShowing()) {
			dialogReseting.dismiss();
		}
		if ((strResult == null || strResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog mDialog = new Dialog(MainMenu.this,
							R.style.style_dlg_fillet);
					View view = LayoutInflater.from(MainMenu.this).inflate(
							R.layout.dlg_text_button, null);
					TextView tvMessage = (TextView) view
							.findViewById(R.id.dlg_message);
					tvMessage.setText(getResources().getString(
							R.string.menuscreen_system_reset_success));
					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
					final Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							mDialog.dismiss();
							t.cancel();
						}
					}, 5000);
					imgClose.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							t.cancel();
						}
					});
					mDialog.setContentView(view);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					DLUtils.showDialog(MainMenu.this,
							jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				DLUtils.showDialog(MainMenu.this,
						getResources().getString(R.string.dlg_error_server_busy));
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取系统重置次数
	 */
	private void getRestoreNum() {
		// Without a network or with any cached field null, no request is sent and `strSurplusNum`
		// keeps its previous value, which can still be null.
		if (!NetWorkInfo.isNetworkConnected(MainMenu.this)) {
			DLUtils.showToast(
					MainMenu.this,
					getResources().getString(R.string.dlg_error_bad_network));
			return;
		}
		if (strUserName == null || strServerAddr == null || strPort == null) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				String strResult = DLUtils.getRestoreNum(strUserName,
						strServerAddr, strPort);
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 25;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back while the system or apps panel is shown, and not in the "installapp" mode, returns
		// to the main panel, gives focus back to the remembered item and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lnlytMenuMain.getVisibility() == View.INVISIBLE && !bShowApps) {
				rltlytMenuSystem.setVisibility(View.INVISIBLE);
				lnlytMenuMain.setVisibility(View.VISIBLE);

				rltlytApps.setVisibility(View.INVISIBLE);
				tvTips.setVisibility(View.VISIBLE);
				if (focusView != null) {
					focusView.requestFocus();
					focusView.requestFocusFromTouch();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregisters both receivers registered in `onCreate` and dismisses the progress dialogs
		// that are still showing. The handlers are then cleared, so background threads that check
		// `handler != null` drop their late replies.
		super.onDestroy();
		unregisterReceiver(appsChangedReceriver);
		unregisterReceiver(changeAccountRecerver);
		
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (dialogActivting != null && dialogActivting.isShowing()) {
			dialogActivting.dismiss();
		}
		if (dialogLoging != null && dialogLoging.isShowing()) {
			dialogLoging.dismiss();
		}
		if (dialogOptimizing != null && dialogOptimizing.isShowing()) {
			dialogOptimizing.dismiss();
		}
		if (dialogReseting != null && dialogReseting.isShowing()) {
			dialogReseting.dismiss();
		}
		
		handlerHeadPortrait.removeMessages(DownLoadFileThread.MSG_PROGRESS);
		// Nulling the head-image handler and the main handler makes the null checks in the
		// background threads skip their posts after the activity is gone.
		handlerHeadPortrait = null;
		handler.removeMessages(21);
		handler.removeMessages(22);
		handler.removeMessages(7);
		handler.removeMessages(DownLoadFileThread.MSG_PROGRESS);
		handler.removeMessages(DownLoadFileThread.MSG_FAILED);
		handler.removeMessages(6);
		handler.removeMessages(19);
		handler.removeMessages(20);
		handler.removeMessages(23);
		handler.removeMessages(24);
		handler.removeMessages(25);
		handler = null;
	}
	
	/**
	 * 刷新头像handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerHeadPortrait = new Handler() {
		// Only the final progress message matters: at 100 percent the downloaded headportrait.jpg
		// is complete and `setHeadPortrait` redraws it.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownLoadFileThread.MSG_PROGRESS:
				if (msg.arg1 == 100) {
					setHeadPortrait();
				}
				break;
			}
		};
	};
}
