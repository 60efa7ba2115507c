/*
 * Settings screen fragment that turns six tappable rows into actions. Account switching, contact
 * and feedback open their pages directly, while the PC manager and password reset first need a
 * login and a valid account state. When a login is required, the row stores its origin in
 * Constants.strLoginFrom and shows the login dialog; a later broadcast reads that origin to resume
 * the bind-phone or reset-password flow. The update check runs on a worker thread and posts its
 * result to handler as message 7, which can start a download whose progress messages drive a
 * progress bar and launch the installer at 100. onDestroy undoes onCreate's receiver registration
 * and drops pending handler messages.
 */
package com.lornelia.cloudtv.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.BindPhoneActivity;
import com.lornelia.cloudtv.ContactUsActivity;
import com.lornelia.cloudtv.PCManagerActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.ResetPwdVerifyActivity;
import com.lornelia.cloudtv.SwitchUserActivity;
import com.lornelia.cloudtv.WebViewActivity;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.LoginDialog;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class FragmentSetting extends Fragment implements View.OnClickListener
{
	/**
	 * Host activity captured in onCreate; it is used for dialogs, intents, preferences and
	 * receiver registration, so it must be set before any other method here runs.
	 */
	private Context					context;
	/**
	 * Clickable setting rows bound in onCreateView; onClick tells them apart by view id.
	 */
	private RelativeLayout			rltlytSwitchAccount, rltlytSystemManager,
										rltlytResetPwd, rltlytFeedback,
										rltlytUpdate, rltlytContactUs;

	/**
	 * Kept as a field so handler can dismiss it when message 7 arrives, and onDestroy can dismiss
	 * it if it is still showing.
	 */
	private Dialog					dialogLoading;	// apk更新请求loading
	/**
	 * Created only when the user confirms an update; handler dismisses it at progress 100 or on
	 * download failure.
	 */
	private Dialog					dialgUpdate;	// 下载apk进度框
	/**
	 * Filled from the decoded "path" of a successful update response and read later by the confirm
	 * listener; empty until then.
	 */
	private String					strAPKUpdateURL	= "";
	/**
	 * Set together with dialgUpdate and null until a download starts, which is why the progress
	 * branch checks it.
	 */
	private ProgressBar				progressBar;

	/**
	 * Registering here and unregistering in onDestroy keeps the receiver alive for the whole
	 * fragment lifetime, not only while the view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getActivity();
		// 注册广播，登录来源为修改手机号码/重置密码时，登录后继续对应流程
		IntentFilter changeAccountFilter = new IntentFilter("com.lornelia.tvpc.handlerdifferent");
		context.registerReceiver(changeAccountRecerver, changeAccountFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Every row uses this fragment as its listener, so onClick must handle each of these six
		// ids.
		View parent = inflater.inflate(R.layout.frag_setting, container, false);
		rltlytSwitchAccount = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_switch_account);
		rltlytSystemManager = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_system_manager);
		rltlytResetPwd = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_reset_pwd);
		rltlytFeedback = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_feedback);
		rltlytUpdate = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_update);
		rltlytContactUs = (RelativeLayout) parent.findViewById(R.id.settingscreen_id_contact_us);

		rltlytSwitchAccount.setOnClickListener(this);
		rltlytSystemManager.setOnClickListener(this);
		rltlytResetPwd.setOnClickListener(this);
		rltlytFeedback.setOnClickListener(this);
		rltlytUpdate.setOnClickListener(this);
		rltlytContactUs.setOnClickListener(this);
		return parent;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		// Rows that need an account go on at once when logged in; otherwise they record the origin
		// in Constants.strLoginFrom and show the login dialog.
		switch (v.getId())
		{
			case R.id.settingscreen_id_switch_account:	// 切换账号
				intent = new Intent(context, SwitchUserActivity.class);
				startActivity(intent);
				break;
			case R.id.settingscreen_id_system_manager:	// PC管家
				// Being logged in is not enough: bAccountNormal must also find the saved state "1"
				// before the PC manager opens.
				if (Constants.bLogin)
				{
					if (bAccountNormal("systemManager"))
					{
						intent = new Intent(context, PCManagerActivity.class);
						startActivity(intent);
					}
				}
				else	// 未登录，弹出登录框
				{
					Constants.strLoginFrom = "systemManager";
					new LoginDialog(context).showLoginDialog();
				}
				break;
			case R.id.settingscreen_id_reset_pwd:	// 重置密码
				if (!Constants.bLogin)	// 未登录，弹出登录框
				{
					// If the login broadcast arrives later, handlerFromDifferent matches this
					// origin and calls gotoResetPwdVerify.
					Constants.strLoginFrom = "resetPwdVerify";
					new LoginDialog(context).showLoginDialog();
				}
				else
				{
					gotoResetPwdVerify();
				}
				break;
			case R.id.settingscreen_id_feedback:
				intent = new Intent(context, WebViewActivity.class);
				// WebViewActivity gets the page address and the "post" action as extras.
				intent.putExtra("action", "post");
				intent.putExtra("url", "http://help.service.example/help.php?mod=pmmanage");// 站式内信
				startActivity(intent);
				break;
			case R.id.settingscreen_id_update:
				// 检测网络-loading-检测更新
				if (NetWorkInfo.isNetworkConnected(context))
				{
					// Closed by handler when message 7 arrives, or by onDestroy.
					dialogLoading = DLUtils.getProgressDialog(context, getResources().getString(R.string.about_screen_dlg_loading));
					dialogLoading.show();

					// The update request runs off the main thread, and only handler touches views.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// May come back null or empty; handlerUpdateReuslt treats both as a
							// failed request.
							String strResult = DLUtils.isUpdateAPK(context);
							// 发送更新信息
							Handler updateHandler = handler;// onDestroy may null the field meanwhile
							// Reading the field once into a local keeps the check and the send on
							// the same object; if the fragment is already destroyed, the result is
							// dropped and no view is touched.
							if (updateHandler != null)
							{
								Message msg = updateHandler.obtainMessage();
								msg.obj = strResult;
								msg.what = 7;
								updateHandler.sendMessage(msg);
							}
						}
					}).start();

				}
				else
					DLUtils.showToast(context, getResources().getString(R.string.dlg_error_bad_network));
				break;
			case R.id.settingscreen_id_contact_us:
				intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * 登录后根据登录来源继续修改手机号码/重置密码流程
	 */
	BroadcastReceiver	changeAccountRecerver	= new BroadcastReceiver()
												{
													@Override
													public void onReceive(
															Context context,
															Intent intent)
													{
														// Matching broadcasts resume whatever flow was
														// stored in Constants.strLoginFrom before the login
														// dialog opened.
														if (intent.getAction().equals("com.lornelia.tvpc.handlerdifferent"))
														{
															handlerFromDifferent();
														}
													}
												};
	
	/**
	 * 根据登录来源跳转至绑定手机或重置密码验证界面
	 */
	private void handlerFromDifferent()
	{
		// Any other origin, such as "systemManager", does nothing here.
		if (Constants.strLoginFrom.equals("bindPhone"))
		{
			gotoBindPhone();
		}
		else if (Constants.strLoginFrom.equals("resetPwdVerify"))
		{
			gotoResetPwdVerify();
		}
	}
	
	// 若账号状态正常，返回true
	private boolean bAccountNormal(String strFrom)
	{
		// Reads the saved "intivating_state": "1" returns true; "2" or "4" shows the deadline
		// toast; "0" shows the activation dialog; any other value returns false with no message.
		// The origin is stored in Constants.strLoginFrom first, whatever the state.
		boolean bNormal = false;
		String strState = SaveInfo.getStringValue("intivating_state", context);
		Constants.strLoginFrom = strFrom;

		if (strState.equals("1"))	// 账号状态正常
		{
			bNormal = true;
		}
		else if (strState.equals("2") || strState.equals("4"))
		{
			DLUtils.showToast(context, getResources().getString(R.string.cloud_computer_screen_dlg_deadline));
		}
		else if (strState.equals("0"))	// 账号未激活
		{
			new LoginDialog(context).showActivateDialog();
		}
		return bNormal;
	}
	
	// 跳转至绑定手机界面
	private void gotoBindPhone()
	{
		// With no saved phone (null or empty), the user goes straight to binding; otherwise a
		// confirmation dialog first shows the masked current number.
		String strPhoneNum = SaveInfo.getStringValue("reg_phone", context);
		// 未绑定手机号码立刻跳转至BindPhoneActivity界面绑定手机号码
		if ( strPhoneNum == null || strPhoneNum.equals(""))
		{
			Intent intent;
			intent = new Intent(context, BindPhoneActivity.class);

			startActivity(intent);
		}
		else
		{
			showBindPhoneDialog(strPhoneNum);
		}
	}
	
	// 跳转至重置密码验证界面
	private void gotoResetPwdVerify()
	{
		// Password reset needs a bound phone; without one, only a toast is shown.
		String strPhone = SaveInfo.getStringValue("reg_phone", context);
		// 未绑定手机号码不能重置密码
		if (strPhone == null || strPhone.equals(""))
		{
			DLUtils.showToast(context, getString(R.string.resetpwd_screen_bind_phone_first));
		}
		else
		{
			Intent intent = new Intent(context, ResetPwdVerifyActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 已绑定手机号码，弹出dialog确认是否修改
	 * 
	 * @param strPhoneNum
	 */
	private void showBindPhoneDialog(final String strPhoneNum)
	{
		// Reuses the update-dialog layout and relabels its buttons as confirm and cancel.
		final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		final Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
		// 隐藏手机号中间位
		String strPhone = strPhoneNum.subSequence(0, 3) + "*****" + strPhoneNum.substring(8, 11);
		tvMsg.setText(String.format(getString(R.string.bindphone_screen_modify_phone_tips), strPhone));
		btnUpdate.setText(getString(R.string.dlg_confirm));
		btnCancel.setText(getString(R.string.dlg_cancle));
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);

		btnUpdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				Intent intent;
				intent = new Intent(context, BindPhoneActivity.class);
				startActivity(intent);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis() + "", context);
				dialog.dismiss();
			}
		});

		imgClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis() + "", context);
				dialog.dismiss();
			}
		});
		// Focus starts on confirm; because the dialog is not cancelable, it can only be left
		// through its buttons or the close icon.
		btnUpdate.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 处理更新信息
	 * 
	 * @param strResult
	 */
	private void handlerUpdateReuslt(String strResult)
	{
		Log.d("JP", "FragmentSetting-->strResult: " + strResult);
		// Empty result and no network gives a network toast; empty result with a network gives a
		// server-busy dialog. JSON whose "success" is "true" opens the update dialog, and any
		// other JSON gives the latest-version toast. Malformed JSON or a missing key throws
		// JSONException and also shows server busy.
		if ((strResult == null || strResult.equals(""))
				&& !NetWorkInfo.isNetworkConnected(context))
		{
			DLUtils.showToast(context, getResources().getString(R.string.dlg_error_bad_network));
		}
		else if (strResult == null || strResult.equals(""))
		{
			DLUtils.showDialog(context, getResources().getString(R.string.dlg_error_server_busy));
		}
		else
		{
			try
			{
				JSONObject jsonObject = new JSONObject(strResult);
				if (jsonObject.getString("success").equals("true"))
				{
					// The path arrives URL-encoded and is decoded before use; it is kept in a
					// field because the confirm listener reads it later.
					strAPKUpdateURL = URLDecoder.decode(jsonObject.getString("path"));
					String strUpdateMsg = jsonObject.getString("msg");

					final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
					View view = LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
					Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
					Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
					TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
					tvMsg.setText(strUpdateMsg);
					ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);

					btnUpdate.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();

							// The thread saves DL_CLOUD_COMPUTER.apk in the app's files directory
							// and reports through handler; the progress branch installs the same
							// file.
							DownLoadFileThread downLoadFileThread = new DownLoadFileThread(strAPKUpdateURL, "DL_CLOUD_COMPUTER.apk", getActivity().getFilesDir().getAbsolutePath(), handler);
							downLoadFileThread.start();
							// This progress dialog cannot be cancelled, so it closes only at
							// progress 100 or on failure.
							dialgUpdate = new Dialog(context, R.style.style_dlg_fillet);
							View view = LayoutInflater.from(context).inflate(R.layout.dlg_download_apk, null);
							dialgUpdate.setContentView(view);
							progressBar = (ProgressBar) view.findViewById(R.id.dlg_progress_bar);
							dialgUpdate.setCanceledOnTouchOutside(false);
							dialgUpdate.setCancelable(false);
							dialgUpdate.show();
						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis() + "", context);
							dialog.dismiss();
						}
					});

					imgClose.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis() + "", context);
							dialog.dismiss();
						}
					});
					btnUpdate.requestFocus();
					dialog.setContentView(view);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
				else
					DLUtils.showToast(context, getResources().getString(R.string.about_screen_dlg_lastest));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DLUtils.showDialog(context, getResources().getString(R.string.dlg_error_server_busy));
			}

		}
	}
	
	/**
	 * Runs on the main thread. Code 7 carries the update-check result, while MSG_PROGRESS and
	 * MSG_FAILED come from DownLoadFileThread, with arg1 holding the progress value.
	 */
	private Handler	handler	= new Handler()	// 用来检测apk更新的消息处理
							{
								@Override
								public void handleMessage(Message msg)
								{
									switch (msg.what)
									{
										case 7:	// 更新信息结果
											// A null obj stays null, so handlerUpdateReuslt
											// reports it as a failed request.
											String strResult = msg.obj != null ? msg.obj.toString() : null;
											Log.d("BY", "FramentSetting-->apk update res = " + strResult);

											if (dialogLoading != null
													&& dialogLoading.isShowing())
												dialogLoading.dismiss();

											handlerUpdateReuslt(strResult);
											break;
										case DownLoadFileThread.MSG_PROGRESS:	// 下载进度
											if (progressBar != null)
												progressBar.setProgress(msg.arg1);
											// At 100, the progress dialog closes and the installer
											// intent for the downloaded file is started.
											if (msg.arg1 == 100)
											{
												dialgUpdate.dismiss();
												context.startActivity(DLUtils.installAPKIntent(context, context.getFilesDir()
														.getAbsolutePath()
														+ File.separator
														+ "DL_CLOUD_COMPUTER.apk"));
											}
											break;
										case DownLoadFileThread.MSG_FAILED:	// 下载失败

											if (dialgUpdate != null)
												dialgUpdate.dismiss();
											DLUtils.showDialog(context, context.getResources().getString(R.string.about_screen_dlg_download_failed));
											break;
									}
								}
							};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// 注销广播
		context.unregisterReceiver(changeAccountRecerver);
		
		// The loading dialog can still be open if the update check has not returned yet.
		if (dialogLoading != null && dialogLoading.isShowing())
			dialogLoading.dismiss();

		// 销毁时清除下载进度和更新结果消息
		handler.removeMessages(DownLoadFileThread.MSG_PROGRESS);
		// Removing pending messages and clearing the field stops late results from reaching the
		// views; the update thread's null check then drops its result.
		handler.removeMessages(7);
		handler = null;
	}

}
