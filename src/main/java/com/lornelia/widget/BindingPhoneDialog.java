/*
 * Shows a dialog that binds a phone number to the stored account in two steps: request an SMS
 * verification code, then submit the number with that code. Network calls run on worker threads
 * and post their results to handlerBindingPhone, which updates the views on the handler's thread.
 * what=3 carries the code-request response, 30 the binding response, and 17 a once-per-second
 * countdown tick. The flags bResetPhoneInCount and bResetPhoneIsRun are shared by the click
 * listener, the ticker thread and the handler. They block repeat requests and stop the ticker.
 * showBindingPhoneDialog must run before any message arrives, because the handler uses the views
 * it assigns.
 */
package com.lornelia.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneDialog {
	/**
	 * True while a countdown is active; taps on the send-code label are ignored until it is
	 * cleared.
	 */
	boolean  bResetPhoneInCount = false;
	/**
	 * Keeps the ticker thread looping; it is cleared when the countdown ends or a code request
	 * fails.
	 */
	boolean  bResetPhoneIsRun = false;
	
	/**
	 * Seconds left before another code can be requested; reset to 60 on each request.
	 */
	int      nResetPhoneTime = 60;
	TextView tvSendVerify;
	EditText edtPhoneNum;
	EditText edtVerifyCode;
	Dialog dialogBindingPhone;
	Context context;
	/**
	 * Progress dialog shown while the binding request runs; handlerBindingPhone dismisses it.
	 */
	private Dialog m_pDialogLinking;
	
	public BindingPhoneDialog(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerBindingPhone = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			
			case 3:
			    String strMobVerifyCodeRes = msg.obj.toString().trim();
			    handlerVerifyCodeBindingPhone(strMobVerifyCodeRes);
				break;
			case 30:
				String strBindingPhone = msg.obj.toString().trim();
				Log.d("JP", "binding phone:"+strBindingPhone);
				handlerBindingPhone(strBindingPhone);
				break;
			case 17:
				// It decrements before it checks, so from 60 the first tick shows 59, the 60th
				// shows 0, and the 61st reaches -1 and restores the send label.
				nResetPhoneTime--;
				if(nResetPhoneTime >= 0)
				{
					// A tick queued after a failed request finds the flag cleared, so it does not
					// overwrite the restored label.
					if(bResetPhoneIsRun)
					{
						tvSendVerify.setText(nResetPhoneTime + context.getResources().getString(R.string.register_screen_send_time));
						tvSendVerify.setTextColor(context.getResources().getColor(R.color.gray_line));
					}
				}
				else
				{
					// Clearing bResetPhoneIsRun ends the ticker loop at its next check.
					bResetPhoneInCount = false;
					bResetPhoneIsRun = false;
					tvSendVerify.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
					tvSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
				}
				break;
			}
		}
	};
	
	private void handlerVerifyCodeBindingPhone(String strMobRegisterRes)
	{
		Log.d("BY", "BindingPhoneDialog-->verifyCodeRes = " + strMobRegisterRes);
		JSONObject jsonObject;
		// An empty or null reply is treated as a busy server and cancels the countdown so the user
		// can retry at once.
		if ((strMobRegisterRes == null) || strMobRegisterRes.equals("")) {
			DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_server_busy));
			bResetPhoneIsRun = false;
			bResetPhoneInCount = false;
			tvSendVerify.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
			tvSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
				return;
		}

		try {
			 jsonObject = new JSONObject(strMobRegisterRes);
			// A reply without "success" throws JSONException and is handled like a busy server in
			// the catch block.
			if (jsonObject.getString("success").equals("true")) {
				  DLUtils.showToast(context,context.getResources().getString(R.string.register_screen_send_verifyconde_to_phone));
			}else {
				DLUtils.showDialog(context,jsonObject.getString("msg"));
				bResetPhoneInCount = false;
			    bResetPhoneIsRun = false;
			    tvSendVerify.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
				tvSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bResetPhoneInCount = false;
			bResetPhoneIsRun = false;
			tvSendVerify.setText(context.getResources().getString(R.string.register_screen_send_verify_mob));
			tvSendVerify.setTextColor(context.getResources().getColor(R.color.blue));
			DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_server_busy));
		}
	}
	
	private void handlerBindingPhone(String strBindingPhone)
	{
		JSONObject jsonObject;
		// The progress dialog is closed before any result is handled, including the empty-reply
		// path.
		if(m_pDialogLinking != null) {
			if(m_pDialogLinking.isShowing())
			   m_pDialogLinking.dismiss();
		}

		if ((strBindingPhone == null) || strBindingPhone.equals("")) {
			DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_server_busy));
				return;
		}

		try {
			 jsonObject = new JSONObject(strBindingPhone);
			if (jsonObject.getString("success").equals("true")) {
				  DLUtils.showToast(context, context.getResources().getString(R.string.dlg_binding_phone_success));
				  // Only on success is the number kept as "reg_phone" and the dialog closed; it
				  // stays open on failure so the user can correct the input.
				  SaveInfo.saveStringInfo("reg_phone", edtPhoneNum.getText().toString().trim(), context);
				  dialogBindingPhone.dismiss();
			} else {
				 DLUtils.showDialog(context, jsonObject.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_server_busy));
		}
	}
	
	public void showBindingPhoneDialog()
	{
		dialogBindingPhone = new Dialog(context,R.style.style_dlg_fillet);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_binding_phone, null);
		Button btnUpdate = (Button)view.findViewById(R.id.dlg_id_binding_phone);
		ImageView imgClose = (ImageView)view.findViewById(R.id.loginscreen_id_close);
		
		edtPhoneNum = (EditText)view.findViewById(R.id.dlg_id_phone_num);
		edtVerifyCode = (EditText)view.findViewById(R.id.dlg_id_verify_code);
		tvSendVerify = (TextView)view.findViewById(R.id.dlg_id_send_verify);
		
		tvSendVerify.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
				final String phoneNum = edtPhoneNum.getText().toString().trim();
				// Requires exactly 11 characters; digits are not checked.
				if(phoneNum.equals("") || (phoneNum.length() != 11))
				{
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_phone_num));
					return ;
				}
				if(!NetWorkInfo.isNetworkConnected(context)) {
					DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_bad_network));
					return ;
				}
				// A tap while a countdown runs does nothing.
				if(!bResetPhoneInCount)
				{
						if( NetWorkInfo.isNetworkConnected(context))
						{
							String strRegistTime = SaveInfo.getStringValue("bindTime", context);
							String strRegistPhone = SaveInfo.getStringValue("bindPhone", context);
							Long currentTime = new Date().getTime();
							// Rate limit applies only when the same number was requested before.
							// For example, a stored time of 1000000 ms and a current time of
							// 1030000 ms give 30 s, which is refused when Constants.LINTERVAL_TIME
							// exceeds 30.
							if((strRegistTime != null) && !strRegistTime.equals(""))
							{
								if(phoneNum.equals(strRegistPhone))
								{
								    Long lTime = Long.parseLong(strRegistTime); 
								    if( ((currentTime - lTime) / 1000) < Constants.LINTERVAL_TIME)
								    {
								    	DLUtils.showToast(context, context.getString(R.string.resetpwd_screen_op_frequency));
								    	return;
								    }
								}
							}
							// The number and time are saved before the request result is known, so
							// a failed request still counts toward the rate limit.
							SaveInfo.saveStringInfo("bindPhone", phoneNum, context);
							SaveInfo.saveStringInfo("bindTime", currentTime.toString(), context);
							// Both flags are set before the threads start so the ticker loop runs.
							bResetPhoneInCount = true;
							bResetPhoneIsRun = true;
							
							new Thread(new Runnable()
							{
								@Override
								public void run() {
									
									// The network call runs on the worker thread; the raw reply
									// goes back as what=3.
									String strPhoneRegisterRes = DLUtils.getVerificationCodeForPhone(phoneNum,DLUtils.getVerifyAuth());
									if(handlerBindingPhone != null)
									{
										Message msg = handlerBindingPhone.obtainMessage();
										msg.what = 3;
										msg.obj = strPhoneRegisterRes;
										handlerBindingPhone.sendMessage(msg);
									}
								}
							}).start();
							
							nResetPhoneTime = 60;
							new Thread(new Runnable()
							{
								@Override
								public void run() {
									
									// Each pass sends a tick and then sleeps about one second, so
									// the first tick arrives immediately.
									while(bResetPhoneIsRun)
									{
										if(handlerBindingPhone != null)
										{
											Message msg = handlerBindingPhone.obtainMessage();
											msg.what = 17;
									        handlerBindingPhone.sendMessage(msg);
									        try {
												Thread.sleep(1*1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}).start();
							
						}
						else
						{
							DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_bad_network));
						}
				    }
				
			}
		});
		
		btnUpdate.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
				// Uses the same 11-character rule as the send-code label, and the code must also
				// be non-empty.
				final String strPhoneNume = edtPhoneNum.getText().toString().trim();
				final String strVerifyCode = edtVerifyCode.getText().toString().trim();
				
				if(strPhoneNume.equals("") || (strPhoneNume.length() != 11) )
				{
					DLUtils.showDialog(context, context.getResources().getString(R.string.register_screen_input_phone_num));
					return;
				}
				
				if(strVerifyCode.equals(""))
				{
					DLUtils.showDialog(context, context.getResources().getString(R.string.forget_pwd_screen_input_verify_code));
					return;
				}
				if( !NetWorkInfo.isNetworkConnected(context))
				{
					DLUtils.showToast(context,context.getResources().getString(R.string.dlg_error_bad_network));
					return;
				}
				
				m_pDialogLinking = DLUtils.getProgressDialog(context, context.getResources().getString(R.string.login_screen_dlg_loading));
				m_pDialogLinking.show();
				
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						// The account name and password are read from SaveInfo on the worker
						// thread and sent with the number and code; the reply goes back as
						// what=30.
						String strMobRegisterRes = DLUtils.bindingPhone(SaveInfo
								.getStringValue("user_name", context), SaveInfo
								.getStringValue("password", context), strPhoneNume,strVerifyCode);
						if(handlerBindingPhone != null)
						{
							Message msg = handlerBindingPhone.obtainMessage();
							msg.what = 30;
							msg.obj = strMobRegisterRes;
							handlerBindingPhone.sendMessage(msg);
						}
					}
				}).start();
			}
		});
		
		imgClose.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				// Dismissing does not clear the flags, so a running countdown keeps ticking until
				// it reaches its end.
				dialogBindingPhone.dismiss();
			}
		});

		btnUpdate.requestFocus();
		dialogBindingPhone.setContentView(view);
		// Touching outside does not close the dialog, but the back key still cancels it.
		dialogBindingPhone.setCanceledOnTouchOutside(false);
		dialogBindingPhone.setCancelable(true);
		dialogBindingPhone.show();
	}

}
