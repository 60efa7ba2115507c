/*
 * Binds a phone number to the stored account in two steps: request an SMS verification code, then
 * confirm it with that code. Network calls run on worker threads, which post their results to the
 * main-thread handler as message 3 for the code response and 30 for the bind response. A second
 * thread posts message 17 about once a second to drive a countdown on the send button.
 * bBindPhoneInCount blocks new code requests during the countdown, and bBindPhoneIsRun keeps the
 * tick thread looping. Both flags are cleared when the countdown ends or a code request fails.
 * Code requests are also throttled per number through the stored "bindPhone" and "bindTime"
 * values.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 
 * File Name: BindPhoneActivity.java
 * Description：绑定手机activity
 ******************************************************************************/

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText edtPhoneNum, edtVerify;	// 电话号码，手机验证码
	private Button btnSendVerify, btnConfirm;	// 获取验证码按钮，确认按钮
	private Dialog dialogLinking;				// 显示等待对话框
	private boolean bBindPhoneInCount = false;	// 是否在发送短信倒计时
	private boolean bBindPhoneIsRun = false;	// 倒计时线程运行标志
	private int nBindPhoneTime = 60;			// 倒计时时间
	
	/**
	 * The handler is built with the activity on the main thread, so the updates that worker
	 * threads post here can touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:  // 获取短信验证码回应
				String strMobVerifyCodeRes = msg.obj.toString().trim();
				Log.d("BY", "BindPhoneActivity--> strMobVerifyCodeRes = "+ strMobVerifyCodeRes);
				handlerVerifyCode(strMobVerifyCodeRes);
				break;

			case 17:  // 更新发送短信倒计时
				// Starting from 60, the first tick shows 59 and later ticks count down to 0. The
				// tick after 0 takes the value to -1 and restores the button.
				nBindPhoneTime--;
				if (nBindPhoneTime >= 0) {
					// After a failure has cleared the run flag, a late tick still decrements the
					// count but does not overwrite the restored label.
					if (bBindPhoneIsRun) {
						btnSendVerify.setText(nBindPhoneTime + getResources().getString(
								R.string.register_screen_send_time));
					}
				} else {
					bBindPhoneInCount = false;
					// Clearing this flag ends the tick thread's loop.
					bBindPhoneIsRun = false;
					btnSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
				}
				break;
				
			case 30:  // 绑定手机回应
				String strBindingPhone = msg.obj.toString().trim();
				Log.d("BY", "BindPhoneActivity-->strBindingPhone = " + strBindingPhone);
				handlerBindingPhone(strBindingPhone);
				break;
				
				
			default:
				break;
			}
		};
	};

	/** 重写onCreate函数*/	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);

		initView();
	}	
	
	/**
	 * 初始化控件
	 */
	public void initView() {
		super.initView();
		tvTittle.setText(getString(R.string.bindphone_screen_title));
		edtPhoneNum = (EditText) findViewById(R.id.bindphone_screen_id_phone_num);
		edtVerify = (EditText) findViewById(R.id.bindphone_screen_id_verify_code);	
		btnSendVerify = (Button) findViewById(R.id.bindphone_screen_id_send_verify);
		btnConfirm = (Button) findViewById(R.id.bindphone_screen_id_confirm);
		edtPhoneNum.requestFocus();
		btnSendVerify.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}
	
	/**
	 * 点击事件处理
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bindphone_screen_id_send_verify:	// 点击“发送验证码”按钮
			sendVerifyClick();
			break;
			
		case R.id.bindphone_screen_id_confirm:	// 点击“确认”按钮
			confirmClick();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 点击“发送验证码”事件
	 */
	private void sendVerifyClick() {
		final String strPhoneNum = edtPhoneNum.getText().toString().trim();
		// Only an 11-character entry passes this check; the digits themselves are not validated.
		if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
			DLUtils.showDialog(BindPhoneActivity.this, getResources().
					getString(R.string.register_screen_input_phone_num));
			return;
		} else if (!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_bad_network));
			return;
		}
		
		// While a countdown is running, further clicks are ignored without any message.
		if (bBindPhoneInCount) {
			return;
		}
		
		if (NetWorkInfo.isNetworkConnected(this)) {
			String strRegistTime = SaveInfo.getStringValue("bindTime", BindPhoneActivity.this);
			String strRegistPhone = SaveInfo.getStringValue("bindPhone", BindPhoneActivity.this);
			Long currentTime = new Date().getTime(); 
			// The throttle applies only when the same number as the last request is entered again.
			// Elapsed seconds use integer division, so a gap of 59 999 ms counts as 59.
			if (strRegistTime != null && !strRegistTime.equals("") && strPhoneNum.equals(strRegistPhone)) {
				Long lTime = Long.parseLong(strRegistTime);
				if ((currentTime - lTime)/1000 < Constants.LINTERVAL_TIME) {
					DLUtils.showToast(BindPhoneActivity.this, getString(R.string.resetpwd_screen_op_frequency));
					return;
				}
			}
			
			// These values are stored before the request is sent, so a failed request still starts
			// the throttle window for that number.
			SaveInfo.saveStringInfo("bindPhone", strPhoneNum, BindPhoneActivity.this);
			SaveInfo.saveStringInfo("bindTime", currentTime.toString(), BindPhoneActivity.this);
			
			// 验证码请求
			bBindPhoneInCount = true;
			bBindPhoneIsRun = true;
			
			new Thread(new Runnable() {
				
				public void run() {
					// 请求发送短信验证码
					String strPhoneRegisterRes = DLUtils.getVerificationCodeForPhone(strPhoneNum, DLUtils.getVerifyAuth());
					// Copying the field lets the null check and the send use one reference, even
					// if onDestroy nulls the field in between.
					Handler h = handler;
					if (h != null) {
						Message msg = h.obtainMessage();
						msg.what = 3;
						msg.obj = strPhoneRegisterRes;	
						h.sendMessage(msg);
					}
				}
			}).start();
			
			nBindPhoneTime = 60;
			new Thread(new Runnable() {
				
				public void run() {
					// Each pass posts one tick and then sleeps for a second, and the loop runs
					// until the run flag is cleared.
					while (bBindPhoneIsRun) {
						Handler h = handler;
						if (h != null) {
							Message msg = h.obtainMessage();
							msg.what = 17;
							h.sendMessage(msg);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							};
						}
					}
				}
			}).start();
		} else {
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_bad_network));
		}
	}
	
	
	/**
	 * 处理短信验证码回应
	 */
	private void handlerVerifyCode(String strMobRegisterRes) {
		Log.d("BY", "BindPhoneActivity-->verifyCodeRes = " + strMobRegisterRes);
		// An empty response is treated as a busy server. The flags and the button label are reset
		// so the user can send again, subject to the stored throttle.
		if (strMobRegisterRes == null || strMobRegisterRes.equals("")) {
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_server_busy));
			bBindPhoneIsRun = false;
			bBindPhoneInCount = false;
			btnSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strMobRegisterRes);
			// The "success" value is compared as the string "true". A missing key throws
			// JSONException, which the catch below handles like a failure.
			if (jsonObject.getString("success").equals("true")) {
				DLUtils.showToast(BindPhoneActivity.this, getResources().
						getString(R.string.register_screen_send_verifyconde_to_phone));
			} else {
				// On a server refusal, the server's "msg" text is shown and the countdown is
				// stopped.
				DLUtils.showDialog(BindPhoneActivity.this, jsonObject.getString("msg"));
				bBindPhoneInCount = false;
				bBindPhoneIsRun = false;
				btnSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bBindPhoneInCount = false;
			bBindPhoneIsRun = false;
			btnSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_server_busy));	
		}		
	}
	
	/**
	 * 点击“确认”事件
	 */
	private void confirmClick() {
		final String strPhoneNume = edtPhoneNum.getText().toString().trim();
		final String strVerifyCode = edtVerify.getText().toString().trim();
		if (strPhoneNume.equals("") || strPhoneNume.length() != 11) {
			DLUtils.showDialog(BindPhoneActivity.this, getResources().
					getString(R.string.register_screen_input_phone_num));
			return;
		} else if (strVerifyCode.equals("")) {
			DLUtils.showDialog(BindPhoneActivity.this, getResources().
					getString(R.string.forget_pwd_screen_input_verify_code));
			return;
		} else if (!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_bad_network));
			return;
		}
		
		// 显示等待对话框
		dialogLinking = DLUtils.getProgressDialog(BindPhoneActivity.this, 
				getString(R.string.login_screen_dlg_loading));
		// This dialog is closed in handlerBindingPhone once the response arrives, or in onDestroy.
		dialogLinking.show();
		
		new Thread(new Runnable() {
			
			public void run() {
				// The account is identified by the stored "user_name" and "password", not by
				// anything entered on this screen.
				String strMobRegisterRes = DLUtils.bindingPhone(SaveInfo.getStringValue("user_name", BindPhoneActivity.this), 
						SaveInfo.getStringValue("password", BindPhoneActivity.this), strPhoneNume, strVerifyCode);
				Handler h = handler;
				if (h != null) {
					Message msg = h.obtainMessage();
					msg.what = 30;
					msg.obj = strMobRegisterRes;	
					h.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 处理绑定手机请求回应
	 */
	private void handlerBindingPhone(String strBindingPhone) {
		// The dialog is dismissed before the response is checked, so it closes on every outcome.
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		
		if (strBindingPhone == null || strBindingPhone.equals("")) {
			DLUtils.showToast(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_server_busy));	
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strBindingPhone);
			if (jsonObject.getString("success").equals("true")) {
				DLUtils.showDialog(BindPhoneActivity.this, getResources().
						getString(R.string.dlg_binding_phone_success));
				// The saved number is read from the field when the response arrives.
				SaveInfo.saveStringInfo("reg_phone", edtPhoneNum.getText().toString().trim(), BindPhoneActivity.this);
			} else {
				DLUtils.showDialog(BindPhoneActivity.this, jsonObject.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DLUtils.showDialog(BindPhoneActivity.this, getResources().
					getString(R.string.dlg_error_server_busy));
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		// 停止倒计时线程，避免handler置空后线程空转
		bBindPhoneIsRun = false;
		// Removing queued messages keeps results already posted from reaching views after
		// destruction. Nulling the handler then makes the worker threads skip posting.
		handler.removeMessages(3);
		handler.removeMessages(17);
		handler.removeMessages(30);
		handler = null;
	}
	
}
