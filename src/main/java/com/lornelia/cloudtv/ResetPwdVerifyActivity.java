/*
 * Resets a password by phone in two server steps: a verification code is requested for an
 * 11-character number, then the number and code are exchanged for a key that is sent with the new
 * password. Each request runs on its own thread and posts its raw response to the shared handler
 * under a code (14 for the code request, 18 for the key exchange, 4 for the reset), and the
 * matching method parses the JSON on the UI thread. A second thread posts code 15 each second to
 * drive the resend countdown on the send button, using flags shared with onDestroy.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdVerifyActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText edtPhoneNum;
	private EditText edtVerify;
	private EditText edtPwd;
	private EditText edtConfirmPwd;
	private Button btnSendVerify;
	private Button btnConfirm;
	/**
	 * True while a resend countdown is active; verifyClick ignores taps while it is set, and it is
	 * cleared when the count reaches zero or the server rejects the code request.
	 */
	private boolean bResetPwdDlgInCount = false;
	/**
	 * Loop condition of the tick thread; clearing it stops the once-a-second code-15 messages
	 * after the current sleep.
	 */
	private boolean bResetPwdDlgIsRun;
	/**
	 * Seconds left on the countdown, set to 60 when a code is requested and decremented by each
	 * tick.
	 */
	private int nResetPwdDlgTime;
	/**
	 * Filled from the inputs by confirmClick and read later by the worker threads and
	 * handlerResetPwdRes, so they must be set before those threads start.
	 */
	private String strVerifyCode;
	private String strNewPwd;
	private String strConfirmPwd;
	private String strPhoneNum;
	/**
	 * Progress dialog shown while the key exchange runs; dismissed by the response handlers and by
	 * onDestroy.
	 */
	private Dialog dialogLinking;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd_verify);
		initView();
	}
	
	@Override
	public void initView() {
		super.initView();
		tvTittle.setText(getString(R.string.account_setting_screen_reset_pwd));
		edtPhoneNum = (EditText)findViewById(R.id.resetpwd_verify_screen_id_phone_num);
		edtVerify = (EditText)findViewById(R.id.resetpwd_verify_screen_id_verify_code);
		edtPwd = (EditText)findViewById(R.id.resetpwd_verify_screen_id_pwd);
		edtConfirmPwd = (EditText)findViewById(R.id.resetpwd_verify_screen_id_confirm_pwd);
		btnSendVerify = (Button)findViewById(R.id.resetpwd_verify_screen_id_send_verify);
		btnConfirm = (Button)findViewById(R.id.resetpwd_verify_screen_id_confirm);
		
		edtPhoneNum.requestFocus();
		btnSendVerify.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.resetpwd_verify_screen_id_send_verify:
			verifyClick();
			break;
		case R.id.resetpwd_verify_screen_id_confirm:
			confirmClick();
			break;
		default:
			break;
		}
	}
	/**
	 * Checks the inputs in order and stops at the first failure with a dialog, so only one problem
	 * is reported per tap; only when all pass and the network is up does it show the progress
	 * dialog and start the key exchange.
	 */
	private void confirmClick(){
		strVerifyCode = edtVerify.getText().toString().trim();
		strPhoneNum = edtPhoneNum.getText().toString().trim();
		strNewPwd = edtPwd.getText().toString().trim();
		strConfirmPwd = edtConfirmPwd.getText().toString().trim();
		// The number must be exactly 11 characters after trimming; an empty string already fails
		// the length test.
		if(strPhoneNum.equals("")||strPhoneNum.length()!=11){
			DLUtils.showDialog(this,getString(R.string.forget_pwd_screen_input_mob));
		}else if(strVerifyCode.equals("")){
			DLUtils.showDialog(this,getString(R.string.forget_pwd_screen_input_verify_code));
		}else if(strNewPwd.equals("")||strNewPwd.length()<7||strNewPwd.length()>15){
			DLUtils.showDialog(this,"请输入7到11位，由字母和数字组成的新密码！");
		}else if(strConfirmPwd.equals("")){
			DLUtils.showDialog(this,"确认新密码不能为空！");
		}else if(!strConfirmPwd.equals(strNewPwd)){
			DLUtils.showDialog(this,"两次密码输入不一致！");
		}else if(!NetWorkInfo.isNetworkConnected(this)){
			DLUtils.showToast(this,getString(R.string.dlg_error_bad_network));
		}else{
			dialogLinking = DLUtils.getProgressDialog(this, getString(R.string.login_screen_dlg_loading));
			dialogLinking.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread; the response comes back as message 18 so
					// handlerRetrievePwd handles it on the UI thread.
					String strGetBackByMobRes = DLUtils.getRetrievePwdThrowMob(strPhoneNum,strVerifyCode);
					// handler is set to null in onDestroy, so a response arriving after the
					// activity closes is dropped.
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
	/**
	 * Handles the key-exchange response. An empty reply is reported as a network error if the
	 * device is offline and as a busy server otherwise, so a dropped connection is not shown as a
	 * server fault.
	 */
	private void handlerRetrievePwd(String strGetBackByMobRes){
		if (dialogLinking != null && dialogLinking.isShowing())
			dialogLinking.dismiss();
		if ((strGetBackByMobRes == null || strGetBackByMobRes.equals(""))&& !NetWorkInfo.isNetworkConnected(this)) {
			if (dialogLinking != null && dialogLinking.isShowing())
				dialogLinking.dismiss();
			DLUtils.showToast(this,getString(R.string.dlg_error_bad_network));
		}else if(strGetBackByMobRes == null || strGetBackByMobRes.equals("")){
			if (dialogLinking != null && dialogLinking.isShowing())
				dialogLinking.dismiss();
			DLUtils.showDialog(this,getString(R.string.dlg_error_server_busy));
		}else {
			try {
				JSONObject jsonObject = new JSONObject(strGetBackByMobRes);
				// On success the msg field holds the key that the reset call needs, so the second
				// request is chained from here.
				if (jsonObject.getString("success").equals("true")) {
					final String strKey = jsonObject.getString("msg");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Sends the new password, its confirmation, the phone number and the
							// key; the result returns as message 4.
							String strResetPwdRes =DLUtils.resetPassword(strNewPwd,strConfirmPwd,strPhoneNum,strKey);
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 4;
								msg.obj = strResetPwdRes;
								handler.sendMessage(msg);
							}
						}
					}).start();
				} else {
					if (dialogLinking != null && dialogLinking.isShowing())
						dialogLinking.dismiss();
					DLUtils.showDialog(this,jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (dialogLinking != null && dialogLinking.isShowing())
						dialogLinking.dismiss();
				DLUtils.showToast(this,getString(R.string.dlg_error_server_busy));
			}
		}
	}
	/**
	 * Handles the final reset response: shows a success dialog that cannot be cancelled, or the
	 * server's msg text on failure.
	 */
	private void handlerResetPwdRes(String strRestPwdRes){
		Log.d("BY","strPesetPwdRes received");
		if (dialogLinking != null && dialogLinking.isShowing())
			dialogLinking.dismiss();
		if ((strRestPwdRes == null || strRestPwdRes.equals(""))&& !NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(this,getString(R.string.dlg_error_bad_network));
		}else if(strRestPwdRes == null || strRestPwdRes.equals("")){
			DLUtils.showToast(this,getString(R.string.dlg_error_server_busy));
		}else {
			try {
				JSONObject jsonObject = new JSONObject(strRestPwdRes);
				if (jsonObject.getString("success").equals("true")) {
					final Dialog mDialog = new Dialog(this, R.style.style_dlg_fillet);
					View view = LayoutInflater.from(this).inflate(R.layout.dlg_text_button_close, null);
					TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
					String strUserName = jsonObject.getString("msg").trim();
					String strMemUserName =  SaveInfo.getStringValue("user_name", this).trim();
					// The server returns the user name in msg; the stored password is replaced
					// only when it matches the saved user name, ignoring case, so a reset for
					// another account leaves the saved login untouched.
					if(strUserName.equalsIgnoreCase(strMemUserName)){
						SaveInfo.saveStringInfo("password",strNewPwd, this);
					}

					tvMessage.setText("尊敬的"+jsonObject.getString("msg")+ "，恭喜你，密码修改成功!");
					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
					imgClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mDialog.dismiss();
						}
					});
					mDialog.setContentView(view);
					// With both of these off, the dialog closes only through the close image.
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					DLUtils.showDialog(this,jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
			}
		}
	}
	/**
	 * Requests a verification code and starts the resend countdown; taps during a countdown do
	 * nothing.
	 */
	private void verifyClick(){
		// This local copy shadows the field, so requesting a code does not change the number that
		// confirmClick later reads from the input.
		String strPhoneNum = edtPhoneNum.getText().toString().trim();
		if (strPhoneNum.equals("") || strPhoneNum.length() != 11) {
			DLUtils.showDialog(this,getString(R.string.forget_pwd_screen_input_mob));
		}else if (!bResetPwdDlgInCount) {
			if (NetWorkInfo.isNetworkConnected(this)) {
				String strTime = SaveInfo.getStringValue("getPwdTime", this);
				String strGetPwdPhone = SaveInfo.getStringValue("getPwdPhone", this);
				Long currentTime = new Date().getTime();
				// Throttles repeat requests for the same number: the saved time is in milliseconds
				// and the difference is compared in seconds, e.g. saved 1,000,000 and now
				// 1,030,000 gives 30, refused if under Constants.LINTERVAL_TIME. A different
				// number skips the check.
				if (strTime != null && !strTime.equals("") && strPhoneNum.equals(strGetPwdPhone)) {
					Long lTime = Long.parseLong(strTime);
					Long DValuesTime = (currentTime - lTime) / 1000;
					if (DValuesTime < Constants.LINTERVAL_TIME) {
						DLUtils.showToast(this, getString(R.string.resetpwd_screen_op_frequency));
						return;
					}
				}
				// Saved only after the throttle passes, so a refused tap does not restart the
				// interval.
				SaveInfo.saveStringInfo("getPwdPhone", strPhoneNum, this);
				SaveInfo.saveStringInfo("getPwdTime", currentTime.toString(), this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String getVerifyRes = DLUtils.getRetrievePwdVerifyCode(strPhoneNum,DLUtils.getVerifyAuth());
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 14;
							msg.obj = getVerifyRes;
							handler.sendMessage(msg);
						}
					}
				}).start();
				// The flags are set as soon as the request thread starts, so a second tap before
				// the response arrives is ignored.
				bResetPwdDlgInCount = true;
				bResetPwdDlgIsRun = true;
				nResetPwdDlgTime = 60;
				// ticks the resend countdown once per second
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The first tick is posted at once, so starting from 60 the button soon
						// reads 59 and the count reaches 0 after 60 ticks.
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
				DLUtils.showToast(this,getString(R.string.dlg_error_bad_network));
			}
		}
	}
	/**
	 * Only a JSON rejection stops the countdown and restores the button label; an empty reply or a
	 * parse error leaves it running.
	 */
	private void handlerGetVerifyCode(String strGetVerifyRes){
		if ((strGetVerifyRes == null || strGetVerifyRes.equals("")) && !NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(this,getString(R.string.dlg_error_bad_network));
		} else if (strGetVerifyRes == null || strGetVerifyRes.equals("")) {
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strGetVerifyRes);
				if (jsonObject.getString("success").equals("true")) {
					DLUtils.showToast(this, getString(R.string.forget_pwd_screen_send_verifyconde_to_phone));
				} else {
					DLUtils.showDialog(this, jsonObject.getString("msg"));
					bResetPwdDlgInCount = false;
					bResetPwdDlgIsRun = false;
					btnSendVerify.setText(getString(R.string.bindphone_screen_send_verify));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DLUtils.showToast(this, getString(R.string.dlg_error_server_busy));
			}
		}
	}
	/**
	 * Runs on the UI thread for each code-15 tick. Starting from 60, the first tick shows 59; the
	 * tick that reaches 0 clears both flags, which ends the thread's loop, and restores the send
	 * label.
	 */
	private void handlerTimeCount(){
		nResetPwdDlgTime--;
		if (nResetPwdDlgTime > 0) {
			// A rejected request clears the run flag while queued ticks may still arrive; this
			// check keeps those ticks from rewriting the label.
			if (bResetPwdDlgIsRun){
				btnSendVerify.setText(nResetPwdDlgTime + getString(R.string.forget_pwd_screen_send_time));
			}
		} else {
			bResetPwdDlgInCount = false;
			bResetPwdDlgIsRun = false;
			btnSendVerify.setText(getString(R.string.bindphone_screen_send_verify));
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14:
				String strGetVerifyRes = msg.obj.toString().trim();
				Log.d("BY","RestPwdVerifyActivity-->strGetVerifyRes received");
				handlerGetVerifyCode(strGetVerifyRes);
				break;
			case 15:
				handlerTimeCount();
				break;
			case 4:
				String strResetPwdRes = msg.obj.toString().trim();
				Log.d("BY","RestPwdVerifyActivity-->strResetPwdRes received");
				handlerResetPwdRes(strResetPwdRes);
				break;
			case 18:
				String strGetBackByMobRes = msg.obj.toString().trim();
				Log.d("BY","RestPwdVerifyActivity-->strGetBackByMobRes received");
				handlerRetrievePwd(strGetBackByMobRes);
				break;
				default:
					break;
			}
		}
	};
	 @Override
	 protected void onDestroy(){
		 super.onDestroy();
		 if(dialogLinking != null && dialogLinking.isShowing()){
			 dialogLinking.dismiss();
		 }
		 // Stops the tick thread's loop; pending messages are then removed and the handler cleared
		 // so that workers still running skip sending.
		 bResetPwdDlgIsRun = false;
		 handler.removeMessages(14);
		 handler.removeMessages(15);
		 handler.removeMessages(4);
		 handler.removeMessages(18);
		 handler = null;
	 }
}
