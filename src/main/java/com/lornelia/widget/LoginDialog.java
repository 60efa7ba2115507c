/*
 * Runs a login dialog and the dialogs it can open: register, reset password, Weixin QR login,
 * activation and phone binding. Each network call runs on a new background thread and posts its
 * result string to the handler under a numeric what code. The handler's switch passes each code to
 * a handlerXxx method, which runs on the main thread and updates views and dialogs. A successful
 * login goes through accountSave, which writes the JSON reply into SaveInfo keys and the saved
 * user list. The flow then branches on the stored activation state and phone number. Shared fields
 * such as dialogLinking, bRun, the countdown flags and the reset-password strings carry state from
 * one callback to the next.
 */
package com.lornelia.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.HeadPortrait;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks only for the main login dialog's buttons; every other view uses an anonymous
 * listener. The context must be an Activity, because showWeixinLogin casts it to one.
 */
public class LoginDialog implements OnClickListener {

	/**
	 * Used to inflate layouts, read resources, reach SaveInfo and send broadcasts; every method
	 * here depends on it.
	 */
	private Context context;
	private Dialog loginDialog;

	private EditText edtAccount; // 账号编辑框
	private EditText edtPwd; // 密码编辑框
	private CheckBox cbRemeberPwd; // 记住密码复选框
	private TextView tvForgetPwd; // 忘记密码按钮
	private ImageView imgClose; // 登录对话框关闭按钮
	private Button btnLogin, btnWeinxinLogin; // 微信登录按钮
	private Button btnRegister; // 登录注册按钮
	/**
	 * dialogLinking holds whichever progress dialog was shown last (login, register, reset or QR),
	 * and each result handler dismisses it if it is still showing; dialogActivting belongs to the
	 * activation request alone.
	 */
	private Dialog dialogLinking, dialogActivting;
	/**
	 * When non-null, showLoginDialog fills the form from its "username", "password" and
	 * "remberpwd" keys, the same keys accountSave writes into each user-list entry.
	 */
	private Map<String, Object> user;
	/**
	 * Written by the QR download thread before it posts code 55, then read by the handler on the
	 * main thread.
	 */
	private Bitmap weixinBitmap;
	private ImageView imgWeixinQR; // 微信二维码
	private Dialog weixinDialog;
	/**
	 * Keeps the Weixin polling loop alive. It is set true when a QR login starts and false on a
	 * successful scan, on a failed QR fetch, or when Back is pressed in the QR dialog.
	 */
	private boolean bRun = true;
	/**
	 * One key is shared by the QR fetch thread, the polling thread and the QR image download, so
	 * all three act on the same login session.
	 */
	private String strWeixinKey;
	/**
	 * "SwitchUserActivityAdd" makes showLoginDialog start with empty fields; both
	 * "SwitchUserActivity" and "SwitchUserActivityAdd" make accountSave post what 38 to
	 * switchUserHandler.
	 */
	private String strFrom;// 其他页面传入值
	private Handler switchUserHandler;// 切换用户页面Handler
	Dialog isBindingPhoneDialog;
	private Dialog dlgRegister;// 注册对话框
	/**
	 * Holds the activation dialog and is reused by showIsBindingPhoneDialog;
	 * handlerLoginAgainResult dismisses whichever dialog it currently refers to.
	 */
	Dialog activateDialog;// 激活对话框
	private Dialog dlgResetPwd;// 重置密码对话框
	// 注册 相关控件
	EditText edtRegisterDlgUserName;
	EditText edtRegisterDlgPhoneNum;
	EditText edtRegisterDlgVerifyCode;
	TextView tvRegisterDlgSendVerify;
	EditText edtRegisterDlgPwd;
	Button btnRegisterDlgRegister;
	Dialog dialogRegisterDlgLinking;
	/**
	 * Seconds left on the register countdown. It is reset to 60 when the dialog opens and on each
	 * send, and each code 17 tick lowers it by one.
	 */
	int nRegisterDlgTime = 60;
	/**
	 * While true, further taps on the register send-code link are ignored; it is cleared when the
	 * countdown ends or the send fails.
	 */
	boolean bRegisterDlgInCount = false;
	/**
	 * Keeps the register tick thread looping; clearing it ends that thread after its current
	 * sleep.
	 */
	boolean bRegisterDlgIsRun = true;

	// 头像获取结果的Handler
	@SuppressLint("HandlerLeak")
	private Handler handlerHeadPortrait = new Handler() {
		// HeadPortrait.getHeadPortrait reports to this handler; only a MSG_PROGRESS message with
		// arg1 equal to 100 triggers the head-portrait broadcast, and all other messages are
		// ignored.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownLoadFileThread.MSG_PROGRESS:
				if (msg.arg1 == 100) {
					sendGetHeadPortraitBroadcast();
				}
			}
		}

	};

	/**
	 * Main-thread dispatcher for every background result. Codes: 55 QR image ready, 56 QR key
	 * reply, 57 QR poll reply, 22 login, 3 register code sent, 13 register, 17 register tick, 14
	 * reset code sent, 15 reset tick, 18 reset code check, 4 password reset, 20 login after
	 * activation, 19 activation. Worker threads check for null before posting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 55:
				imgWeixinQR.setImageBitmap(weixinBitmap); // 设置二维码图片
				break;
			case 56:
				String strResult = msg.obj.toString();
				handlerGetQR(strResult);
				break;
			case 57:
				String strInfoResult = msg.obj.toString();

				handlerInfoResult(strInfoResult);
				break;
			case 22:
				// Cast rather than toString, so a null login reply reaches
				// handlerAccountLoginResult, which treats null like an empty string.
				String strAccountLogin = (String) msg.obj;
				Log.d("JP", "strResult received");
				handlerAccountLoginResult(strAccountLogin);
				break;
			case 3:
				String strMobVerifyCodeRes = msg.obj.toString().trim();
				handlerVerifyCode(strMobVerifyCodeRes);
				break;
			case 13:
				String strMobRegisterRes = msg.obj.toString().trim();
				handlerRegisterResult(strMobRegisterRes);

				break;
			case 17:// 倒计时（注册）
				// Worked example: starting at 60, the first tick shows 59. The 60th tick shows 0,
				// and the 61st drops to -1, which restores the link and stops the thread, so the
				// register link stays locked for about 61 seconds.
				nRegisterDlgTime--;
				if (nRegisterDlgTime >= 0) {
					// If a failure handler has already cleared bRegisterDlgIsRun, ticks still in
					// the queue leave the restored label as it is.
					if (bRegisterDlgIsRun) {
						tvRegisterDlgSendVerify.setText(nRegisterDlgTime + context.getResources().getString(R.string.register_screen_send_time));
						tvRegisterDlgSendVerify.setTextColor(context.getResources().getColor(R.color.gray_line));
					}
				} else {
					// Clearing both flags ends the tick thread's loop and lets the send-code link
					// start a new request.
					bRegisterDlgInCount = false;
					bRegisterDlgIsRun = false;
					tvRegisterDlgSendVerify.setText(context.getString(R.string.register_screen_send_verify_mob));
					tvRegisterDlgSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
				}
				break;
			case 14:
				String strGetVerifyRes = msg.obj.toString().trim();
				handlerGetVerifyCode(strGetVerifyRes);
				break;
			case 15:
				handlerTimeCount();
				break;
			case 18:
				String strGetBackByMobRes = msg.obj.toString().trim();
				handlerRetrievePwd(strGetBackByMobRes);
				break;
			case 4:
				String strResetPwdRes = msg.obj.toString().trim();
				handlerResetPwdRes(strResetPwdRes);
				break;
			case 20:// 登录计算机（激活成功后）
				String strLoginAgainResult = msg.obj.toString().trim();
				handlerLoginAgainResult(strLoginAgainResult);
				break;
			case 19:// 激活云电脑
				String strActivateRes = msg.obj.toString().trim();
				handActiveYunPC(strActivateRes);
				break;
			default:
				break;
			}
		}

	};
	private Button btnResetPwdDlgConfrim;
	private TextView tvResetPwdDlgSendVerifyCode;
	private boolean bResetPwdDlgInCount;
	private boolean bResetPwdDlgIsRun;
	private int nResetPwdDlgTime;
	String strVerifyCode;
	String strConfirmPwd;
	String strNewPwd;
	String strPhoneNum;

	/**
	 * With no strFrom and no user map, showLoginDialog fills the form from SaveInfo, and
	 * accountSave sends no switch-user message.
	 */
	public LoginDialog(Context context) {
		this.context = context;
	}

	/**
	 * Used by the switch-user screen; mHandler receives what 38 after a successful login when
	 * strFrom names one of the two switch-user modes.
	 */
	public LoginDialog(Context context, String strFrom, Handler mHandler) {
		this.context = context;
		this.strFrom = strFrom;
		this.switchUserHandler = mHandler;
	}

	/**
	 * Same as the three-argument form, but with a saved user entry whose values take priority when
	 * the form is filled.
	 */
	public LoginDialog(Context context, String strFrom, Map<String, Object> user, Handler mHandler) {
		this.context = context;
		this.strFrom = strFrom;
		this.user = user;
		this.switchUserHandler = mHandler;
	}

	/**
	 * Builds a new dialog on every call and binds the form views to this object's click handler.
	 * It fills the form in this order of priority: the user map, then an empty form for
	 * SwitchUserActivityAdd, then the saved user_name and rem_password values. Back cancels the
	 * dialog; touching outside does not.
	 */
	public void showLoginDialog() {
		loginDialog = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_login, null);
		edtAccount = (EditText) view.findViewById(R.id.loginscreen_id_account);
		edtPwd = (EditText) view.findViewById(R.id.loginscreen_id_pwd);
		cbRemeberPwd = (CheckBox) view.findViewById(R.id.loginscreen_id_checkbox);
		tvForgetPwd = (TextView) view.findViewById(R.id.loginscreen_id_forget_pwd);
		imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		btnLogin = (Button) view.findViewById(R.id.loginscreen_id_login);
		btnWeinxinLogin = (Button) view.findViewById(R.id.loginscreen_id_login_weixin);
		btnRegister = (Button) view.findViewById(R.id.loginscreen_id_register);
		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loginDialog.dismiss();
			}
		});

		tvForgetPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnWeinxinLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		// The map must contain "username" and "remberpwd", and "password" when remberpwd is "1",
		// because each value is read with toString.
		if (user != null) {
			edtAccount.setText(user.get("username").toString());
			if (user.get("remberpwd").toString().equals("1")) {
				edtPwd.setText(user.get("password").toString());
				cbRemeberPwd.setChecked(true);
			}
		} else {
			if (strFrom != null && strFrom.equals("SwitchUserActivityAdd")) {
				edtAccount.setText("");
				edtPwd.setText("");
				cbRemeberPwd.setChecked(false);
			} else {
				edtAccount.setText(SaveInfo.getStringValue("user_name", context));
				// The password is filled only when rem_password is "1", which
				// handlerAccountLoginResult writes from the checkbox after each login that is not
				// rejected.
				if (SaveInfo.getStringValue("rem_password", context).equals("1")) {
					edtPwd.setText(SaveInfo.getStringValue("password", context));
					cbRemeberPwd.setChecked(true);
				}
			}
		}
		// Recolors the forget-password link whenever it gains or loses focus, so focus movement is
		// visible on a text view that has no button background.
		tvForgetPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginscreen_id_close:
			loginDialog.dismiss();
			break;
		case R.id.loginscreen_id_forget_pwd:
			showResetPwdDialog();
			break;
		case R.id.loginscreen_id_login:
			if (NetWorkInfo.isNetworkConnected(context)) {
				String strUserName = edtAccount.getText().toString().trim();
				String strPassword = edtPwd.getText().toString().trim();
				loginComputerAccount(strUserName, strPassword);
			} else {
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_bad_network));
			}
			break;
		case R.id.loginscreen_id_login_weixin:
			loginByWeixin();
			break;
		case R.id.loginscreen_id_register:
			showRegisterDialog();
			break;
		}
	}

	/**
	 * Starts a Weixin QR login: it gets a key, then runs two threads in parallel. One fetches the
	 * QR reply (code 56); the other polls the login info every 2 seconds (code 57) until bRun
	 * turns false. Polling starts before the QR dialog exists.
	 */
	private void loginByWeixin() {
		if (!NetWorkInfo.isNetworkConnected(context)) {
			DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
		} else {
			strWeixinKey = DLUtils.getWeixinLoginKey(context);
			// Must be set before the poll thread starts; a false value left over from an earlier
			// flow would otherwise end the new loop at once.
			bRun = true;
			Log.d("BY", "strWeixinKey obtained");
			new Thread(new Runnable() {

				@Override
				public void run() {
					String strResult = DLUtils.getWeixinLoginQR(strWeixinKey);
					Log.d("BY", "LoginDialog-->strResult = " + strResult);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 56;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}

				}
			}).start();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Each pass posts the raw reply whatever it contains, and handlerInfoResult
					// decides whether the scan has finished. The 2000 ms sleep gives about 30
					// polls a minute.
					while (bRun) {
						String strResult = DLUtils.getWeixinLoginInfo(strWeixinKey);
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 57;
							msg.obj = strResult;
							handler.sendMessage(msg);

						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		}
	}

	/**
	 * Only a JSON reply whose "success" field is the string "success" ends the QR flow. It stops
	 * polling, closes the QR dialog and logs in with the returned "uname" and "pwd" through the
	 * same path as a manual login. Empty or unparsable replies are ignored, so polling continues.
	 */
	private void handlerInfoResult(String strInfoResult) {
		Log.d("BY", "LoginDialog-->strInfoResult received");
		if (strInfoResult != null && !strInfoResult.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strInfoResult);
				if (jsonObject.getString("success").equals("success")) {// 判断用户是否已经扫描二维码了
					bRun = false;
					weixinDialog.dismiss();
					String strName = jsonObject.getString("uname");// 获取用户名
					String strPwd = jsonObject.getString("pwd");// 获取密码
					loginComputerAccount(strName, strPwd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Any non-empty reply counts as success and its content is not parsed. The QR dialog opens
	 * before the login dialog is dismissed. An empty or null reply stops polling and shows the QR
	 * error.
	 */
	private void handlerGetQR(String strResult) {
		if (strResult != null && !strResult.equals("")) {
			showWeixinLogin();
			loginDialog.dismiss();
		} else {
			bRun = false;
			DLUtils.showDialog(context, context.getString(R.string.loginbyweixin_screen_get_qr_error));
		}
	}

	/**
	 * 显示微信登录对话框
	 * 
	 */
	private void showWeixinLogin() {
		// Builds the QR dialog. Back stops polling; the size is set to the display's full width
		// and height after show(), and then the QR image download starts.
		weixinDialog = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_login_by_weixin, null);
		imgWeixinQR = (ImageView) view.findViewById(R.id.login_byweixin_screen_id_weixin_img);
		weixinDialog.setContentView(view);
		weixinDialog.setCanceledOnTouchOutside(false);
		weixinDialog.setCancelable(true);
		weixinDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false lets the normal Back handling cancel the dialog after polling
				// has been stopped.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					bRun = false;
				}
				return false;
			}
		});
		weixinDialog.show();
		// Throws ClassCastException if the context passed to the constructor is not an Activity.
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = weixinDialog.getWindow().getAttributes();
		lp.width = display.getWidth();// 设置宽度
		lp.height = display.getHeight();
		weixinDialog.getWindow().setAttributes(lp);

		setWeixinQR(strWeixinKey); // 获取二维码图片

	}

	/**
	 * An empty key dismisses any progress dialog and shows a server-busy error. Otherwise a thread
	 * opens the image stream for the key, decodes it and posts code 55 so the image is set on the
	 * main thread.
	 */
	private void setWeixinQR(final String strQRResult) {
		if (strQRResult == null || strQRResult.equals("")) {
			if (dialogLinking != null) {
				if (dialogLinking.isShowing()) {
					dialogLinking.dismiss();
				}
			}
			DLUtils.showDialog(context, context.getString(R.string.dlg_error_server_busy));
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					URL url;
					try {
						url = new URL("http://qr.example/api/auth_wx/qrcode.php?action=login&key=" + strQRResult);
						InputStream is = url.openStream();
						// BitmapFactory returns null for data it cannot decode; the bitmap is
						// assigned before the message is sent so the handler reads the new value.
						weixinBitmap = BitmapFactory.decodeStream(is);
						handler.sendEmptyMessage(55);
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}).start();

		}

	}

	/**
	 * 显示注册对话框
	 */
	private void showRegisterDialog() {
		// Creates a new register dialog on each call and rebinds the register fields, so the
		// countdown count and the views always refer to the dialog now showing.
		dlgRegister = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_register, null);
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		edtRegisterDlgUserName = (EditText) view.findViewById(R.id.registerscreen_id_uname);
		edtRegisterDlgPhoneNum = (EditText) view.findViewById(R.id.registrscreen_id_phone_num);
		edtRegisterDlgVerifyCode = (EditText) view.findViewById(R.id.registerscreen_input_verify_code);
		tvRegisterDlgSendVerify = (TextView) view.findViewById(R.id.registerscreen_id_send_verify);
		// Resetting here lets a new dialog start from 60 even if an earlier countdown stopped part
		// way.
		nRegisterDlgTime = 60;
		edtRegisterDlgPwd = (EditText) view.findViewById(R.id.registerscreen_id_upwd);
		btnRegisterDlgRegister = (Button) view.findViewById(R.id.registerscreen_id_register);
		// Validates in a fixed order (11-character phone, code, username, password, then network)
		// and shows only the first problem found. It then shows a progress dialog and sends
		// userMobRegister, whose reply arrives as code 13.
		btnRegisterDlgRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strPhoneNume = edtRegisterDlgPhoneNum.getText().toString().trim();
				final String strVerifyCode = edtRegisterDlgVerifyCode.getText().toString().trim();
				final String strUname = edtRegisterDlgUserName.getText().toString().trim();
				final String strUpwd = edtRegisterDlgPwd.getText().toString().trim();
				// Only the length is checked, so a 10-character entry is rejected just like an
				// empty one, and any 11 characters pass.
				if (strPhoneNume.equals("") || strPhoneNume.length() != 11) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_phone_num));
				} else if (strVerifyCode.equals("")) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.forget_pwd_screen_input_verify_code));
				} else if (strUname.equals("")) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_username));
				} else if (strUpwd.equals("")) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_password));
				} else {
					if (!NetWorkInfo.isNetworkConnected(context)) {
						DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
					} else {
						dialogLinking = DLUtils.getProgressDialogCancle(context, context.getResources().getString(R.string.login_screen_dlg_loading));
						dialogLinking.show();
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strMobRegisterRes = DLUtils.userMobRegister(strUname, strUpwd, strPhoneNume, strVerifyCode);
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
			}
		});

		// The send-code link checks the phone and network and ignores taps while a countdown runs.
		// It also refuses a second request for the same phone within Constants.LINTERVAL_TIME
		// seconds, using the saved "registtime" and "registPhone". A different phone number skips
		// that limit.
		tvRegisterDlgSendVerify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String phoneNum = edtRegisterDlgPhoneNum.getText().toString().trim();
				if (phoneNum.equals("") || phoneNum.length() != 11) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_phone_num));
				} else if (!NetWorkInfo.isNetworkConnected(context)) {
					DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
				} else if (!bRegisterDlgInCount) {
					if (NetWorkInfo.isNetworkConnected(context)) {
						String strRegistTime = SaveInfo.getStringValue("registtime", context);
						String strRegistPhone = SaveInfo.getStringValue("registPhone", context);
						Long currentTime = new Date().getTime();
						if (strRegistTime != null && !strRegistTime.equals("")) {
							if (phoneNum.equals(strRegistPhone)) {
								Long lTime = Long.parseLong(strRegistTime);
								// Integer division drops the fraction: a gap of 59,999 ms counts
								// as 59 seconds when compared with the interval.
								if ((currentTime - lTime) / 1000 < Constants.LINTERVAL_TIME) {
									DLUtils.showToast(context, context.getString(R.string.resetpwd_screen_op_frequency));
									return;
								}
							}

						}

						// The time and phone are saved before the request, so a request that later
						// fails still starts the waiting period.
						SaveInfo.saveStringInfo("registPhone", phoneNum, context);
						SaveInfo.saveStringInfo("registtime", currentTime.toString(), context);

						// Both flags are set before either thread starts, so a second tap right
						// away is already blocked by the !bRegisterDlgInCount check.
						bRegisterDlgInCount = true;
						bRegisterDlgIsRun = true;
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strPhoneRegisterRes = DLUtils.getVerificationCode(phoneNum, DLUtils.getVerifyAuth());
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 3;
									msg.obj = strPhoneRegisterRes;
									handler.sendMessage(msg);
								}
							}
						}).start();
						// Set back to 60 so the first tick, which decrements before it displays,
						// shows 59.
						nRegisterDlgTime = 60;
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Posts one code 17 tick per second until a handler clears
								// bRegisterDlgIsRun.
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
						DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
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

		// Focus starts on the phone field because both the send-code link and registration need it
		// first.
		edtRegisterDlgPhoneNum.requestFocus();
		dlgRegister.setContentView(view);
		dlgRegister.setCanceledOnTouchOutside(false);
		dlgRegister.setCancelable(true);
		dlgRegister.show();
	}

	/**
	 * 显示重置密码对话框
	 */
	private void showResetPwdDialog() {
		// Builds the reset-password dialog. Send-code works like the register version but uses the
		// "getPwdPhone" and "getPwdTime" keys and codes 14 and 15. Confirm starts two requests in
		// turn: code 18 checks the SMS code and returns a key, then handlerRetrievePwd sends the
		// reset itself (code 4).
		dlgResetPwd = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_reset_pwd, null);
		final EditText edtResetPwdDlgPhoneNum = (EditText) view.findViewById(R.id.forgetpwdscreen_id_input_phonenum);
		final EditText edtResetPwdDlgVerifyCode = (EditText) view.findViewById(R.id.forgetpwdscreen_input_verify_code);
		tvResetPwdDlgSendVerifyCode = (TextView) view.findViewById(R.id.forgetpwdscreen_id_send_verify);
		EditText edtResetPwdDlgNewPwd = (EditText) view.findViewById(R.id.resetpwdscreen_id_new_password);
		final EditText edtResetPwdDlgConfirmPwd = (EditText) view.findViewById(R.id.resetpwdscreen_id_confirm_password);
		btnResetPwdDlgConfrim = (Button) view.findViewById(R.id.reset_pwd_screen_confirm);
		tvResetPwdDlgSendVerifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local copy hides the strPhoneNum field; the field is set only by the
				// confirm button.
				final String strPhoneNum = edtResetPwdDlgPhoneNum.getText().toString().trim();
				if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.forget_pwd_screen_input_mob));
				} else if (!bResetPwdDlgInCount) {
					if (NetWorkInfo.isNetworkConnected(context)) {
						String strTime = SaveInfo.getStringValue("getPwdTime", context);
						String strGetPwdPhone = SaveInfo.getStringValue("getPwdPhone", context);// 获取上次使用的手机号
						Long currentTime = new Date().getTime();
						if (strTime != null && !strTime.equals("")) {
							if (strPhoneNum.equals(strGetPwdPhone)) {
								Long lTime = Long.parseLong(strTime);
								// Same seconds-based limit as registration, but counted against
								// the phone number last used for a password reset.
								if ((currentTime - lTime) / 1000 < Constants.LINTERVAL_TIME) {
									DLUtils.showToast(context, context.getString(R.string.resetpwd_screen_op_frequency));
									return;
								}
							}

						}

						SaveInfo.saveStringInfo("getPwdPhone", strPhoneNum, context);
						SaveInfo.saveStringInfo("getPwdTime", currentTime.toString(), context);

						new Thread(new Runnable() {

							@Override
							public void run() {
								String getVerifyRes = DLUtils.getRetrievePwdVerifyCode(strPhoneNum, DLUtils.getVerifyAuth());
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 14;
									msg.obj = getVerifyRes;
									handler.sendMessage(msg);
								}
							}
						}).start();
						// The flags are set after the request thread starts; the send and the
						// first tick both wait for the handler to run on the main thread.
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
						DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
					}
				}
			}
		});

		btnResetPwdDlgConfrim.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// These go into fields rather than locals because the reset thread started by
				// handlerRetrievePwd reads strNewPwd, strConfirmPwd and strPhoneNum after this
				// listener returns.
				strVerifyCode = edtResetPwdDlgVerifyCode.getText().toString().trim();
				strPhoneNum = edtResetPwdDlgPhoneNum.getText().toString().trim();
				strNewPwd = edtResetPwdDlgNewPwd.getText().toString().trim();
				strConfirmPwd = edtResetPwdDlgConfirmPwd.getText().toString().trim();
				if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.forget_pwd_screen_input_mob));
				} else if (strVerifyCode.equals("")) {
					DLUtils.showDialog(context, context.getResources().getString(R.string.forget_pwd_screen_input_verify_code));
				} else if (strNewPwd.equals("") || strNewPwd.length() < 7 || strNewPwd.length() > 15) {
					DLUtils.showDialog(context, "请输入7到11位，由字母和数字组成的新密码！");
				} else if (strConfirmPwd.equals("")) {
					DLUtils.showDialog(context, "确认新密码不能为空！");
				} else if (!strConfirmPwd.equals(strNewPwd)) {
					DLUtils.showDialog(context, "两次密码输入不一致！");
				} else {
					if (!NetWorkInfo.isNetworkConnected(context)) {
						DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
					} else {
						// This progress dialog is dismissed when the code 18 reply arrives, before
						// the reset request starts.
						dialogLinking = DLUtils.getProgressDialog(context, context.getResources().getString(R.string.login_screen_dlg_loading));
						dialogLinking.show();
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strGetBackByMobRes = DLUtils.getRetrievePwdThrowMob(strPhoneNum, strVerifyCode);
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = 18;
									msg.obj = strGetBackByMobRes;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
				}
			}
		});

		// The close icon is wired only if the inflated layout contains it.
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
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
	 * 验证登录信息
	 */
	private void loginComputerAccount(String strUserName, String strPassword) {
		// Validates in order (username, password, network) and shows a toast for the first
		// failure. Otherwise it shows a cancelable progress dialog and requests login with code
		// 22. Both the manual login and the Weixin QR path come through here.
		if (strUserName.equals("")) {
			DLUtils.showToast(context, context.getString(R.string.login_screen_input_username));
		} else if (strPassword.equals("")) {
			DLUtils.showToast(context, context.getString(R.string.login_screen_input_password));
		} else if (!NetWorkInfo.isNetworkConnected(context)) {
			DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
		} else {
			dialogLinking = DLUtils.getProgressDialogCancle(context, context.getString(R.string.login_screen_dlg_loading));
			dialogLinking.show();
			getAccountInfo(strUserName, strPassword, 22);
		}
	}

	/**
	 * 获取登录账号信息
	 * 
	 * @param strUserName
	 *            用户名
	 * @param strPassword
	 *            用户密码
	 * @param nMsgType
	 *            消息标识
	 */
	private void getAccountInfo(final String strUserName, final String strPassword, final int nMsgType) {
		// Sends userLogin together with the saved "channel_id" and posts the reply under nMsgType.
		// This lets the same request serve the first login (22) and the login after activation
		// (20), each going to its own handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strLoginResult = DLUtils.userLogin(strUserName, strPassword, SaveInfo.getStringValue("channel_id", context));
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
	 * 处理注册结果
	 * 
	 * @param strRegisterResult
	 *            注册信息
	 */
	private void handlerRegisterResult(final String strRegisterResult) {
		// Dismisses the progress dialog first. An empty reply means a network or server error,
		// depending on the connection state. Success means the reply exactly equals the localized
		// register_screen_mob_regist_ok text; any other reply is shown to the user as it is.
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (strRegisterResult == null || strRegisterResult.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showDialog(context, context.getString(R.string.dlg_error_server_busy));
			}
		} else {
			if (strRegisterResult.equals(context.getString(R.string.register_screen_mob_regist_ok))) {
				// The confirmation closes after 5000 ms or when its close icon is tapped. Either
				// way it also closes the register dialog, stops the countdown and saves the
				// registered username, password and phone so the login form can be filled next
				// time.
				final Dialog mDialog = new Dialog(context, R.style.style_dlg_fillet);
				View view = LayoutInflater.from(context).inflate(R.layout.dlg_text_button_close, null);
				TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
				tvMessage.setText(context.getString(R.string.dlg_error_mob_register_ok));
				ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
				final Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						mDialog.dismiss();
						if (dlgRegister != null && dlgRegister.isShowing()) {
							dlgRegister.dismiss();
						}
						bRegisterDlgIsRun = false;
						SaveInfo.saveStringInfo("user_name", edtRegisterDlgUserName.getText().toString().trim(), context);
						SaveInfo.saveStringInfo("password", edtRegisterDlgPwd.getText().toString().trim(), context);
						SaveInfo.saveStringInfo("reg_phone", edtRegisterDlgPhoneNum.getText().toString().trim(), context);
						// Cancelling the timer in both paths ends its thread; if the close icon is
						// tapped first, the pending 5-second task never runs.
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
						SaveInfo.saveStringInfo("user_name", edtRegisterDlgUserName.getText().toString().trim(), context);
						SaveInfo.saveStringInfo("password", edtRegisterDlgPwd.getText().toString().trim(), context);
						SaveInfo.saveStringInfo("reg_phone", edtRegisterDlgPhoneNum.getText().toString().trim(), context);
						t.cancel();
					}
				});

				mDialog.setContentView(view);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);
				mDialog.show();
			} else {
				DLUtils.showDialog(context, strRegisterResult);
			}

		}
	}

	/**
	 * 处理注册需要的验证码（异步）
	 * 
	 * @param strMobRegisterRes
	 *            验证码信息
	 */
	private void handlerVerifyCode(String strMobRegisterRes) {
		// The reply to a register send-code request. An empty reply, an unparsable one, or a
		// "success" value other than "true" stops the countdown, clears the in-count flag and
		// restores the blue send label, so the user can retry at once.
		Log.d("BY", "LoginDialog-->verifyCodeRes received");
		if (strMobRegisterRes == null || strMobRegisterRes.equals("")) {
			DLUtils.showToast(context, context.getString(R.string.dlg_error_server_busy));
			bRegisterDlgIsRun = false;
			bRegisterDlgInCount = false;
			tvRegisterDlgSendVerify.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
			tvRegisterDlgSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strMobRegisterRes);
				if (jsonObject.getString("success").equals("true")) {
					// 缺少msg字段时按服务器异常处理
					jsonObject.get("msg");
					Log.d("BY", "verifyCode sent");
					DLUtils.showToast(context, context.getString(R.string.register_screen_send_verifyconde_to_phone));
				} else {
					DLUtils.showDialog(context, jsonObject.getString("msg"));
					bRegisterDlgInCount = false;
					bRegisterDlgIsRun = false;
					tvRegisterDlgSendVerify.setText(context.getString(R.string.register_screen_send_verify_mob));
					tvRegisterDlgSendVerify.setTextColor(context.getResources().getColor(R.color.blue));

				}
			} catch (JSONException e) {
				e.printStackTrace();
				bRegisterDlgInCount = false;
				bRegisterDlgIsRun = false;
				tvRegisterDlgSendVerify.setText(context.getString(R.string.register_screen_send_verify_mob));
				tvRegisterDlgSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
				DLUtils.showToast(context, context.getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * 处理通过短信找回密码请求
	 * 
	 * @param strGetBackByMobRes
	 *            返回结果
	 */
	private void handlerRetrievePwd(final String strGetBackByMobRes) {
		// First step of a password reset. On "success" equal to "true", the "msg" value is the key
		// that the second request needs, and the reset runs with the values the confirm button
		// saved. Otherwise "msg" is shown as an error text.
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (strGetBackByMobRes == null || strGetBackByMobRes.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				if (dialogLinking != null && dialogLinking.isShowing()) {
					dialogLinking.dismiss();
				}
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
			} else {
				if (dialogLinking != null && dialogLinking.isShowing()) {
					dialogLinking.dismiss();
				}
				DLUtils.showDialog(context, context.getString(R.string.dlg_error_server_busy));
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strGetBackByMobRes);
				if (jsonObject.getString("success").equals("true")) {
					// "msg" carries the reset key on success and an error message on failure.
					final String strKey = jsonObject.getString("msg");
					new Thread(new Runnable() {

						@Override
						public void run() {
							String strResetPwdRes = DLUtils.resetPassword(strNewPwd, strConfirmPwd, strPhoneNum, strKey);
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
					DLUtils.showDialog(context, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (dialogLinking != null && dialogLinking.isShowing()) {
					dialogLinking.dismiss();
				}
				DLUtils.showToast(context, context.getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * Handles the final reset reply. On success it shows a confirmation that includes the returned
	 * "msg" value and closes after 5000 ms or on the close icon, closing the reset dialog in
	 * either case. On failure it shows "msg" or a server-busy error.
	 */
	private void handlerResetPwdRes(final String strRestPwdRes) {
		Log.d("BY", "LoginDialog-->strPesetPwdRes = " + strRestPwdRes);
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (strRestPwdRes == null || strRestPwdRes.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strRestPwdRes);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog mDialog = new Dialog(context, R.style.style_dlg_fillet);
					View view = LayoutInflater.from(context).inflate(R.layout.dlg_text_button_close, null);
					TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
					tvMessage.setText("尊敬的" + jsonObject.getString("msg") + "，恭喜你，修改密码成功!");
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
					DLUtils.showDialog(context, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * The reply to a reset send-code request. Only a parsed reply whose "success" is not "true"
	 * stops the countdown and restores the link; empty or unparsable replies show an error and
	 * leave the countdown running until it ends.
	 */
	private void handlerGetVerifyCode(String strGetVerifyRes) {
		if (strGetVerifyRes == null || strGetVerifyRes.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strGetVerifyRes);
				if (jsonObject.getString("success").equals("true")) {
					DLUtils.showToast(context, context.getResources().getString(R.string.forget_pwd_screen_send_verifyconde_to_phone));
				} else {
					DLUtils.showDialog(context, jsonObject.getString("msg"));
					bResetPwdDlgInCount = false;
					bResetPwdDlgIsRun = false;
					tvResetPwdDlgSendVerifyCode.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
					tvResetPwdDlgSendVerifyCode.setTextColor(context.getResources().getColor(R.color.blue));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showToast(context, context.getString(R.string.dlg_error_server_busy));
			}
		}

	}

	/**
	 * Worked example: starting at 60, the first tick shows 59, the 59th shows 1, and the 60th
	 * reaches 0 and restores the link, so the reset link is locked for about 60 seconds (the
	 * register countdown runs one tick longer).
	 */
	private void handlerTimeCount() {
		nResetPwdDlgTime--;
		if (nResetPwdDlgTime > 0) {
			if (bResetPwdDlgIsRun) {
				tvResetPwdDlgSendVerifyCode.setText(nResetPwdDlgTime + context.getResources().getString(R.string.forget_pwd_screen_send_time));
				tvResetPwdDlgSendVerifyCode.setTextColor(context.getResources().getColor(R.color.gray_line));
			}
		} else {
			bResetPwdDlgInCount = false;
			bResetPwdDlgIsRun = false;
			tvResetPwdDlgSendVerifyCode.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
			tvResetPwdDlgSendVerifyCode.setTextColor(context.getResources().getColor(R.color.blue));
		}
	}

	/**
	 * 处理账号登录结果信息
	 */
	private void handlerAccountLoginResult(String strResult) {
		// Dismisses the progress dialog, then sorts the reply: empty means a network or server
		// error, and a reply containing "CO103" means a wrong username or password. Anything else
		// is treated as account JSON. The form values are saved, accountSave runs, and only if it
		// succeeds does the login finish and branch by activation state.
		Log.d("BY", "LoginDialog-->AccountLoginResult received");
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		if (strResult == null || strResult.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		} else {
			if (strResult.contains("CO103")) {
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_username_pwd));
			} else {
				if (cbRemeberPwd != null) {
					Log.d("JP", "cbRemeberPwd is checked:" + cbRemeberPwd.isChecked());
					if (cbRemeberPwd.isChecked()) {
						// rem_password must be written before accountSave, because accountSave
						// copies it into the user-list entry's "remberpwd".
						SaveInfo.saveStringInfo("rem_password", "1", context);
					} else {
						SaveInfo.saveStringInfo("rem_password", "0", context);
					}
				}
				if (edtAccount != null) {
					// These keep the values as typed (untrimmed); on success accountSave replaces
					// them with the server's username and decrypted password.
					SaveInfo.saveStringInfo("user_name", edtAccount.getText().toString(), context);
				}
				if (edtPwd != null) {
					SaveInfo.saveStringInfo("password", edtPwd.getText().toString(), context);
				}
				// A failed save returns here with the login dialog still open, so the user can try
				// again.
				if (!accountSave(strResult)) {
					return;
				}
				Constants.bLogin = true;
				if (loginDialog != null && loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
				sendLoginSuccessBrodcaste();
				// The head portrait is fetched in the background; handlerHeadPortrait broadcasts
				// once progress reaches 100.
				HeadPortrait.getHeadPortrait(context, handlerHeadPortrait);
				// accountSave has just written this key: "0" opens the activation prompt.
				// Otherwise a non-empty reg_phone sends the follow-up broadcast, and an empty one
				// asks the user to bind a phone. Any exception in this branch is shown as server
				// busy.
				String stringValue = SaveInfo.getStringValue("intivating_state", context);
				try {
					if (stringValue.equals("0")) {
						showActivateDialog();
					} else if (!SaveInfo.getStringValue("reg_phone", context).trim().equals("")) {
						sendDifferentBrodcaste();
					} else {
						showIsBindingPhoneDialog();
					}
				} catch (Exception e) {
					DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_server_busy));
				}

			}
		}
	}

	/**
	 * 数据存储,传入数据信息JSONObject
	 */
	private boolean accountSave(final String strResult) {
		// All JSON reads come before the first write, so a missing required key (serip, uemail,
		// role, regtime, endtime, regcloudtime, state, rdpport, webport, uname or upasswd) leaves
		// stored values untouched. In that case it sets bLogin false, shows a toast and returns
		// false. Optional keys default to an empty string.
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
			// The decrypted password is the value stored under "password", placed in
			// Constants.userPwd and put into the user-list entry.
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

			SaveInfo.saveStringInfo("rdp_server", strServer, context);
			SaveInfo.saveStringInfo("reg_email", strEmail, context);
			SaveInfo.saveStringInfo("role", strRole, context);
			SaveInfo.saveStringInfo("reg_time", strRegTime, context);
			SaveInfo.saveStringInfo("reg_cloud_time", strRegCloudTime, context);
			SaveInfo.saveStringInfo("end_time", strEndTime, context);
			// A "deleted" value of "1" replaces the server state with "4"; since only "0" opens
			// the activation prompt, such accounts never see it.
			if (strDelete.equals("1")) {
				SaveInfo.saveStringInfo("intivating_state", "4", context);
			} else {
				SaveInfo.saveStringInfo("intivating_state", strState, context);
			}

			SaveInfo.saveStringInfo("rdp_port", strRdpPort, context);
			SaveInfo.saveStringInfo("rdp_config", strConfig, context);
			SaveInfo.saveStringInfo("web_port", strWebPort, context);
			SaveInfo.saveStringInfo("user_name", strUserName, context);
			SaveInfo.saveStringInfo("password", strPassword, context);
			Constants.userName = strUserName;
			Constants.userPwd = strPassword;
			SaveInfo.saveStringInfo("reg_phone", strPhone, context);
			SaveInfo.saveStringInfo("version_name", strVisionName, context);
			SaveInfo.saveStringInfo("use_time", strUseTime, context);
			SaveInfo.saveStringInfo("push_tag", strPushTag, context);
			SaveInfo.saveStringInfo("vip", strVip, context);
			SaveInfo.saveStringInfo("region", strRegion, context);

			// The entry for this account is passed through updateToFirstString if
			// DLUtils.isStringInList finds it in the saved list, and through addUser otherwise;
			// the resulting list is saved in both cases.
			List<Map<String, Object>> users = SaveInfo.getUserList(context);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("username", strUserName);
			map.put("password", strPassword);
			map.put("remberpwd", SaveInfo.getStringValue("rem_password", context));
			if (DLUtils.isStringInList(map, users)) {
				SaveInfo.saveUserList(context, DLUtils.updateToFirstString(map, users));
			} else {
				List<Map<String, Object>> newUsers = DLUtils.addUser(map, users);
				SaveInfo.saveUserList(context, newUsers);
			}
			// Tells the switch-user screen that the login finished, with what 38 and obj naming
			// the mode, so it can tell switching apart from adding.
			if (strFrom != null && strFrom.equals("SwitchUserActivity")) {
				if (switchUserHandler!=null) {
					Message msg = switchUserHandler.obtainMessage();
					msg.what = 38;
					msg.obj = "SwitchUserActivity";
					switchUserHandler.sendMessage(msg);
				}
				
			}else if (strFrom != null && strFrom.equals("SwitchUserActivityAdd")) {
				if (switchUserHandler!=null) {
				
					Message msg = switchUserHandler.obtainMessage();
					msg.what = 38;
					msg.obj = "SwitchUserActivityAdd";
					switchUserHandler.sendMessage(msg);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Constants.bLogin = false;
			DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_server_busy));
			return false;
		}
		return true;
	}

	/**
	 * 显示激活对话框
	 */
	public void showActivateDialog() {
		// Reuses the dlg_update_apk layout with new text. Activate sends ActivatYunPC with the
		// saved credentials and "2", and the reply arrives as code 19. The dialog cannot be
		// cancelled with Back; Cancel and the close icon only dismiss it.
		activateDialog = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		Button btnActivate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
		tvMsg.setText(context.getString(R.string.dlg_tips_activation));
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		btnActivate.setText(context.getString(R.string.account_info_screen_activating));
		btnActivate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogActivting = DLUtils.getProgressDialog(context, context.getResources().getString(R.string.login_screen_dlg_loading));
				dialogActivting.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Reads the credentials from SaveInfo because accountSave has just stored
						// the server's username and decrypted password there.
						String strUserName = SaveInfo.getStringValue("user_name", context);
						String strPassword = SaveInfo.getStringValue("password", context);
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
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activateDialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activateDialog.dismiss();
			}
		});
		btnActivate.requestFocus();
		activateDialog.setContentView(view);
		activateDialog.setCanceledOnTouchOutside(false);
		activateDialog.setCancelable(false);
		activateDialog.show();
	}

	/**
	 * Dismisses the activation progress dialog first. On "success" equal to "true" it shows a
	 * confirmation whose button and close icon both call loginComputerAgain, so the account data
	 * is reloaded after activation. The activation dialog stays open until that login reply
	 * arrives.
	 */
	private void handActiveYunPC(String strActivateRes) {
		if (dialogActivting != null && dialogActivting.isShowing()) {
			dialogActivting.dismiss();
		}
		if (strActivateRes == null || strActivateRes.equals("")) {
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showDialog(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strActivateRes);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
					View view = LayoutInflater.from(context).inflate(R.layout.dlg_text_button, null);
					Button btnUpdate = (Button) view.findViewById(R.id.dlg_button);
					TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
					btnUpdate.setText(context.getResources().getString(R.string.dlg_confirm));
					tvTextView.setText(context.getString(R.string.login_screen_activate_finish));
					btnUpdate.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							loginComputerAgain();
						}
					});

					imgClose.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							loginComputerAgain();
						}
					});
					btnUpdate.requestFocus();
					dialog.setContentView(view);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				} else {
					DLUtils.showDialog(context, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showToast(context, context.getResources().getString(R.string.dlg_error_server_busy));
			}
		}
	}

	/**
	 * 激活成功后再次使用账号和密码登录计算机
	 */
	private void loginComputerAgain() {
		// Logs in again with the saved credentials under code 20 and without a progress dialog;
		// handlerLoginAgainResult handles the reply.
		if (!NetWorkInfo.isNetworkConnected(context)) {
			DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
		} else {
			getAccountInfo(SaveInfo.getStringValue("user_name", context), SaveInfo.getStringValue("password", context), 20);
		}
	}

	private void handlerLoginAgainResult(String strResult) {
		// Closes the activation dialog, then reloads account data through accountSave. After that
		// it branches on reg_phone only and skips the activation-state check, so a login after
		// activation cannot reopen the activation prompt.
		if (activateDialog != null && activateDialog.isShowing()) {
			activateDialog.dismiss();
		}
		if (strResult == null || strResult.equals("")) {// 网络失败
			if (!NetWorkInfo.isNetworkConnected(context)) {
				DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
			} else {
				DLUtils.showDialog(context, context.getString(R.string.dlg_error_server_busy));
			}
		} else {
			if (!accountSave(strResult)) {
				return;
			}
			sendLoginSuccessBrodcaste();
			if (SaveInfo.getStringValue("reg_phone", context).trim().equals("")) {
				showIsBindingPhoneDialog();
			} else {
				sendDifferentBrodcaste();
			}
		}
	}

	/**
	 * 登录成功的广播
	 */
	private void sendLoginSuccessBrodcaste() {
		// Broadcasts the login-success action and records the sign-in with MobclickAgent under the
		// saved user_name, which is the server's username after accountSave.
		Intent intent = new Intent();
		intent.setAction("com.lornelia.tvpc.loginsuccess");
		context.sendBroadcast(intent);
		MobclickAgent.onProfileSignIn(SaveInfo.getStringValue("user_name", context));
	}

	/**
	 * 登录后续处理的广播
	 */
	private void sendDifferentBrodcaste() {
		// Broadcast sent once the post-login steps are done: either the phone is already bound or
		// the user has declined to bind it.
		Intent intent = new Intent();
		intent.setAction("com.lornelia.tvpc.handlerdifferent");
		context.sendBroadcast(intent);
	}

	/**
	 * 获取头像的广播
	 */
	private void sendGetHeadPortraitBroadcast() {
		// Sent from handlerHeadPortrait when the head-portrait download reports 100 percent
		// progress.
		Intent intent = new Intent();
		intent.setAction("com.lornelia.tvpc.getheadportrait");
		context.sendBroadcast(intent);
	}

	/**
	 * 显示是否立即绑定对话框
	 */
	private void showIsBindingPhoneDialog() {
		// Stored in activateDialog, which handlerLoginAgainResult dismisses. Bind opens
		// BindingPhoneDialog; Cancel sends the follow-up broadcast; the close icon only dismisses,
		// with no broadcast. Back cannot cancel the dialog.
		activateDialog = new Dialog(context, R.style.style_login_dlg);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		Button btnBinding = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
		tvMsg.setText(context.getString(R.string.dlg_tips_binding_phone));
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		btnBinding.setText(context.getString(R.string.dlg_bind_phone_button));
		btnBinding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new BindingPhoneDialog(context).showBindingPhoneDialog();
				activateDialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendDifferentBrodcaste();
				activateDialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activateDialog.dismiss();
			}
		});
		btnBinding.requestFocus();
		activateDialog.setContentView(view);
		activateDialog.setCanceledOnTouchOutside(false);
		activateDialog.setCancelable(false);
		activateDialog.show();
	}
}
