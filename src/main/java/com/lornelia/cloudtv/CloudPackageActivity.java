/*
 * Shows the user's cloud packages in a grid and turns each asynchronous server reply into dialogs,
 * toasts or a remote-desktop connection. CloudPackageP sends the requests and holds the progress
 * dialogs, the newPkgName value and the strLoginFrom flag. Replies are posted to mHandler and
 * keyed by msg.what. The matching handler method first closes its progress dialog and then reads
 * the reply text, usually JSON. The adapter reports the tapped package through onCloudPkgRes,
 * which fills curVdiPkg and curVoiPkg, so a package must be selected before VDI or VOI replies
 * arrive. The static bFirst and strVdiAction steer which branch a reply takes.
 */
package com.lornelia.cloudtv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.Toast;

import com.lornelia.adapter.CloudPkgAdapter;
import com.lornelia.cloudtv.presenter.CloudPackageP;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DoubleClickTool;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.CommonDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself with the adapter as the package listener, so the selection reaches this
 * activity before any per-package request is made.
 */
public class CloudPackageActivity extends BaseActivity implements CloudPkgAdapter.OnCloudPkgResListener
{
	private Context mContext;
	private GridView gvCloudPackages;
	
	/**
	 * Passed as nAction when a getTestAccountInfo reply arrives. Only DESKTOP_OPTIMIZATION and
	 * SYSTEM_RESET lead to a further request; FILE_MANAGER falls through handlerTestAccountInfo
	 * without an action.
	 */
	public static int TEST_ACTION;
	public static final int FILE_MANAGER = 0;
	public static final int DESKTOP_OPTIMIZATION = 1;
	public static final int SYSTEM_RESET = 2;
	/**
	 * Stays true until a non-empty package reply without CO103 is handled. While it is true,
	 * onResume checks the network and shows a loading dialog, and an empty reply closes the
	 * screen. Because it is static it outlives the activity, so onDestroy sets it back to true.
	 */
	public static boolean bFirst = true;
	/**
	 * Chooses what a VDI state reply does: ACTION_VDI_LOGIN connects to the desktop, while
	 * ACTION_VDI_RESTART_OR_BOOT restarts a running desktop or boots a stopped one.
	 */
	public static String strVdiAction = "";
	public static final String ACTION_VDI_RESTART_OR_BOOT = "vdiRestart";
	public static final String ACTION_VDI_LOGIN = "vdiLogin";
	private CloudPackageP mCloudPackageP;
	private CloudPkgAdapter mCloudPkgAdapter;
	private CloudPackage curCloudPkg;
	private VDIPackage curVdiPkg;
	private VOIPackage curVoiPkg;
	/**
	 * The adapter holds this exact list, so refreshData refills it in place instead of assigning a
	 * new list.
	 */
	private ArrayList<CloudPackage> mCloudPkgs = new ArrayList<CloudPackage>();
	private ArrayList<CloudPackage> tempCloudPkgs = new ArrayList<CloudPackage>();

	/**
	 * Created with the activity's fields on the main thread, so the handler methods may touch
	 * views and dialogs. msg.obj carries the reply text and becomes "" when null, except for 68,
	 * which carries a map.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// a reply that lands after the screen is gone shows nothing
			if(isDestroyed()) {
				return;
			}

			switch (msg.what) {

			case 22:

				if(mCloudPackageP != null) {
					String strPkgs = "";
					if(msg.obj != null) {
						strPkgs = msg.obj.toString();
					}

					// After the first load, a reply to a resume only re-saves the package data and
					// refreshes the grid. An empty reply breaks out before refreshData, so the
					// grid keeps its current items.
					if(mCloudPackageP.strLoginFrom.equals("onResume") && !bFirst) {
						if(strPkgs.equals("")) {
							break;
						}
						DLUtils.cloudPkgsSave(strPkgs, mContext);
					} else if(mCloudPackageP.strLoginFrom.equals("getTestAccountInfo")) {
						// Test-account replies go to handlerTestAccountInfo with the action chosen
						// in TEST_ACTION, and refreshData still runs afterwards.
						handlerTestAccountInfo(strPkgs, TEST_ACTION);
					} else {
						// The first load, and any reply whose strLoginFrom is neither of the two
						// values above, take the full path, which may close the screen or connect
						// the VOI desktop.
						handlerGetCloudPkgs(strPkgs);
					}

					// Runs for every branch except the empty resume reply. An empty string here
					// still goes through cloudPkgsSave.
					refreshData(strPkgs);
				}


				break;
				
			case 65:

				String strCheckUserFreeTime = "";
				if(msg.obj != null) {
					strCheckUserFreeTime = msg.obj.toString();
				}

				handlerCheckUserFreeTime(strCheckUserFreeTime);

				break;
				
			case 71:

				String strRedeemResult = "";
				if(msg.obj != null) {
					strRedeemResult = msg.obj.toString();
				}

				handlerRedeem(strRedeemResult);

				break;

			case 70:

				String strPagNameRes = "";
				if(msg.obj != null) {
					strPagNameRes = msg.obj.toString();
				}

				handlerRename(strPagNameRes);

				break;

			case 66:

				String strVdiState = "";
				if(msg.obj != null) {
					strVdiState = msg.obj.toString();
				}

				handlerVdiUserState(strVdiState);

				break;

			case 53:

				String strTemporary = "";
				if(msg.obj != null) {
					strTemporary = msg.obj.toString();
				}

				handlerIsInTemporary(strTemporary);

				break;

			case 54:

				String strLoginTemporary = "";
				if(msg.obj != null) {
					strLoginTemporary = msg.obj.toString();
				}

				handlerLoginTemporary(strLoginTemporary);

				break;

			case 24:

				String strRes = "";
				if(msg.obj != null) {
					strRes = msg.obj.toString();
				}

				handReset(strRes);

				break;
				
			case 69:

				String strResetHaohua = "";
				if(msg.obj != null) {
					strResetHaohua = msg.obj.toString();
				}

				handResetHaohua(strResetHaohua);

				break;
				
			case 73:

				String strRestart = "";
				if(msg.obj != null) {
					strRestart = msg.obj.toString();
				}

				handlerRestartSystem(strRestart);

				break;
				
			case 74:

				String strVdiBoot = "";
				if(msg.obj != null) {
					strVdiBoot = msg.obj.toString();
				}

				handlerVdiBoot(strVdiBoot);

				break;

			case 23:

				String optRes = "";
				if(msg.obj != null) {
					optRes = msg.obj.toString();
				}

				handlerOptimization(optRes);

				break;
				
			case 67:
				// Reached when no reset count is available: the waiting dialog is closed and a
				// toast tells the user.
				if(mCloudPackageP.dialogGetResetNuming != null && mCloudPackageP.dialogGetResetNuming.isShowing()){
					mCloudPackageP.dialogGetResetNuming.dismiss();
				}
				Toast.makeText(mContext, getString(R.string.cloudpkg_menu_reset_num_null), Toast.LENGTH_SHORT).show();
				break;
				
			case 68:
				if(mCloudPackageP.dialogGetResetNuming != null && mCloudPackageP.dialogGetResetNuming.isShowing()){
					mCloudPackageP.dialogGetResetNuming.dismiss();
				}
				// This message carries a map, not text; its server, user_name and port entries are
				// passed to showSystemReset in that order.
				Map<String, String> resetData = (Map<String, String>) msg.obj;
				mCloudPackageP.showSystemReset(resetData.get("server"), resetData.get("user_name"), resetData.get("port"));
				
				break;

			default:

				break;
			}

		}

	};



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_package);

		init();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first load checks the network, and returning here skips the request entirely.
		// Later resumes fetch silently without a loading dialog.
		if(bFirst) {
			if(!NetWorkInfo.isNetworkConnected(mContext)) {
				mCloudPackageP.showToast(mContext.getString(R.string.dlg_error_bad_network));
				return;
			}

			mCloudPackageP.dialogFirstGetPkging = DLUtils.getProgressDialog(mContext, mContext.getString(R.string.dlg_loading_msg));
			mCloudPackageP.dialogFirstGetPkging.show();		
		}

		// Set before the request so that case 22 can tell the reply came from a resume.
		mCloudPackageP.strLoginFrom = "onResume";
		mCloudPackageP.getCloudPackages(mHandler);
	}
	
	private void init()
	{
		mContext = this;
		
		initView();
		tvTittle.setText(getString(R.string.cloudpkg_screen_title));

		gvCloudPackages = (GridView) findViewById(R.id.cloudPkg_screen_id_pkgs);
		// The presenter is built before the adapter because the adapter receives it in its
		// constructor.
		mCloudPackageP = new CloudPackageP(this, mHandler);

		mCloudPkgAdapter = new CloudPkgAdapter(mContext, mCloudPkgs, mCloudPackageP);
		mCloudPkgAdapter.setCloudPkgResListener(this);
		gvCloudPackages.setAdapter(mCloudPkgAdapter);
	}

	public void refreshData(String strPkgs) {
		// cloudPkgsSave parses the reply into packages as well as storing it. Its items are then
		// copied one by one into mCloudPkgs, and notifyDataSetChanged redraws the grid from that
		// list.
		tempCloudPkgs = DLUtils.cloudPkgsSave(strPkgs, mContext);
		mCloudPkgs.clear();
		for(int i = 0; i < tempCloudPkgs.size(); i++) {
			mCloudPkgs.add(tempCloudPkgs.get(i));
		}
		mCloudPkgAdapter.notifyDataSetChanged();
	}
	
	public void handlerGetCloudPkgs(final String strPkgs) {
		// Both the first-load dialog and the linking dialog may be open, so each one is closed
		// independently.
		if(mCloudPackageP.dialogFirstGetPkging != null && mCloudPackageP.dialogFirstGetPkging.isShowing()) {
			mCloudPackageP.dialogFirstGetPkging.dismiss();
		}
		
		if(mCloudPackageP.dialogLinking1 != null && mCloudPackageP.dialogLinking1.isShowing()) {
			mCloudPackageP.dialogLinking1.dismiss();
		}

		// An empty reply during the first load shows a server-busy dialog whose button closes the
		// screen. After the first load, an empty reply does nothing here.
		if(strPkgs.toString().equals("")) {
			if(bFirst) {
				CommonDialog mDialog = new CommonDialog(mContext);
				mDialog.showOneBtnDialog(getString(R.string.dlg_error_server_busy), getString(R.string.dlg_btn_confirm), new CommonDialog.OneBtnListener() {
					@Override
					public void oneBtnClicked() {
						finish();
					}
				});
			}	
		}else {
			// A reply containing CO103 shows the user-name/password mismatch dialog and closes the
			// screen on confirm. bFirst stays true, so the next instance repeats the first-load
			// handling.
			if(strPkgs.contains("CO103"))
			{
				CommonDialog mDialog = new CommonDialog(mContext);
				mDialog.showOneBtnDialog(getString(R.string.dlg_error_username_pwd_not_match), getString(R.string.dlg_btn_confirm), new CommonDialog.OneBtnListener() {
					@Override
					public void oneBtnClicked() {
						finish();
					}
				});

				return;
			}

			// From here on, resumes take the quiet refresh branch in case 22.
			bFirst = false;
			
			 DLUtils.cloudPkgsSave(strPkgs, mContext);
				try {
					String strRdpPort = SaveInfo.getStringValue("rdp_port", this);
					// Port 3390 is used when no rdp_port was stored; for example, a stored ""
					// yields 3390.
					if(strRdpPort.equals("")) {
						strRdpPort = "3390";
					}
					// Reads the selected VOI package. If none has been selected, this call throws,
					// the outer catch only logs the error, and no connection is made.
					String strState = curVoiPkg.getStrState();
					// The RDP file is written and the connection attempted only when isVoiDeadline
					// reports false for the package state.
					if(!mCloudPackageP.isVoiDeadline(strState)) {
						DLUtils.makeRdpFile(this, curVoiPkg.getStrUseName(), curVoiPkg.getStrPassword(), curVoiPkg.getStrSerIP(), strRdpPort);
						Log.d("BY", "voiUserName = " + curVoiPkg.getStrUseName() + " , serIp = " + curVoiPkg.getStrSerIP());
						try {
							// 标记为非临时登陆
							Constants.bLoginTemporary = false;
							DLUtils.connRemote(mContext);
						}catch(Exception e) {
							Log.e("BY", "connRemote-->e = " + e.getMessage());
						}
						
					}
				}catch(Exception e) {
					Log.e("BY", "CloudPackageActivity-->e0 = " + e.getMessage());
				}
		}
	}

	private void handlerActiveTestPkg(String strActiveResult) {
		Log.d("BY", "CloudPackageActivity-->strActiveResult = " + strActiveResult);
		if(mCloudPackageP.dialogLinking != null && mCloudPackageP.dialogLinking.isShowing()) {
			mCloudPackageP.dialogLinking.dismiss();
		}

		if(strActiveResult != null && !strActiveResult.equals("")) {  
			try {
				JSONObject jsonObject = new JSONObject(strActiveResult);
				String strSuccess = jsonObject.getString("success").trim();
				if(strSuccess.equals("true")) {
					String testServer = jsonObject.getString("server");
					String testUserName = jsonObject.getString("uname");
					String testPwd = DLUtils.decryptionWithKey(jsonObject.getString("pass"));
					SaveInfo.saveStringInfo("testAccountPwd", testPwd, this);
					SaveInfo.saveStringInfo("testAccountName", testUserName, this);
					SaveInfo.saveStringInfo("testAccountServer", testServer, this);
					Log.d("BY", "test\uff1aserver = " + testServer + ", Name = " + testUserName);

					DLUtils.makeRdpFile(this, testUserName, testPwd, testServer, "3389");
					try {
						DLUtils.connRemote(mContext);
					}catch(Exception e) {
						Log.e("BY", "connRemote--e = " + e.getMessage());
					}
				}else if(strSuccess.equals("false")) {
					String strStatus = jsonObject.getString("status");
					String strMsg = jsonObject.getString("msg");
					if(strStatus.equals("105")) {
						mCloudPackageP.gotoChangeTime();
					}else {
						if(strStatus.equals("101") || strStatus.equals("102")) {
							mCloudPackageP.showActiveTestErrorDlg(strMsg, strStatus);
						}else {
							DLUtils.showDialog(this, strMsg);
						}
					}
				}
			}catch(Exception e) {
				Log.e("BY", "CloudPackageActivity-->handlerActiveTestPkg-->e = " + e.getMessage());
			}
		}else {
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		}
	}
	
	/**
	 * A success value of "true" opens ExperienceProcessActivity. A value of "false" with status
	 * 102 goes to the change-time flow, and any other status shows the server's msg. An unparsable
	 * reply shows the server-busy dialog.
	 */
	private void handlerCheckUserFreeTime(String strRes) {

		Log.d("BY", "CloudPackageActivity-->handlerCheckUserFreeTime = " + strRes);
		if(mCloudPackageP.dialogLinking != null && mCloudPackageP.dialogLinking.isShowing()) {
			mCloudPackageP.dialogLinking.dismiss();
		}

		if(strRes != null && !strRes.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strRes);
				String strSuccess = jsonObject.getString("success").trim();
				if(strSuccess.equals("true")) {
					startActivity(new Intent(this, ExperienceProcessActivity.class));
					
				}else if(strSuccess.equals("false")) {
					String strStatus = jsonObject.getString("status");
					String strMsg = jsonObject.getString("msg");
					if(strStatus.equals("102")){
						mCloudPackageP.gotoChangeTime();
					}else{
						DLUtils.showDialog(this, String.valueOf(strMsg));
					}
				}
			}catch(Exception e) {
				DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		}
	}

	/**
	 * 判断临时云电脑是否在登录模式
	 * @param strTemporary
	 */
	private void handlerIsInTemporary(final String strTemporary) {
		Log.d("BY", "YunComputerActivity-->strTemporary = " + strTemporary);
		if(mCloudPackageP.dialogLinking1 != null && mCloudPackageP.dialogLinking1.isShowing()) {
			mCloudPackageP.dialogLinking1.dismiss();
		}

		// The network is checked before the reply, so an offline device gets the bad-network
		// dialog even when reply text arrived. An empty reply on a connected device shows nothing.
		if(!NetWorkInfo.isNetworkConnected(mContext)) {
			DLUtils.showDialog(this, getString(R.string.dlg_error_bad_network));
		}else if(strTemporary != null && !strTemporary.equals("")) {

			try {
				JSONObject jsonObject = new JSONObject(strTemporary);
				// Statuses 100 and 102 both log in the selected VOI package, 101 shows the server
				// message, and 103 asks first through showLoginTemporaryDialog. Any other status
				// does nothing.
				String strStatus = jsonObject.getString("status");
				String strMsg = jsonObject.getString("msg");

				if(strStatus.equals("101")) {
					DLUtils.showDialog(this, strMsg);
				}else if(strStatus.equals("102")) { 
					// 重新登录
					mCloudPackageP.loginVoiPC(curVoiPkg);

				}else if(strStatus.equals("100")) {
					mCloudPackageP.loginVoiPC(curVoiPkg);

				}else if(strStatus.equals("103")) {
					mCloudPackageP.showLoginTemporaryDialog(strMsg, curVoiPkg);
				}
			}catch(Exception e) {
				Log.e("BY", "CloudPackageActivity-->handlerIsInTemporary-->e = " + e.getMessage());
			}


		}
	}
	
	private void handlerLoginTemporary(String strLoginTemporary) {
		Log.d("BY", "CloudPackageActivity-->strLoginTemporary = " + strLoginTemporary);
		if(mCloudPackageP.dialogTemporarying != null && mCloudPackageP.dialogTemporarying.isShowing()) {
			mCloudPackageP.dialogTemporarying.dismiss();
		}

		// There is no empty check on the reply: an empty string fails JSON parsing, and the
		// failure is only logged.
		if(!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showDialog(this, getString(R.string.dlg_error_bad_network));

		}else {
			try {
				JSONObject jsonObject = new JSONObject(strLoginTemporary);
				String strStatus = jsonObject.getString("status");
				String strMsg = jsonObject.getString("msg");

				// Status 104 is the only success. The temporary name, server and web port are
				// saved, with the web port falling back to 3390 when the key is absent. The
				// password comes from the selected VOI package, not from the reply.
				if(strStatus.equals("104")) {
					String strLoginPCName = jsonObject.getString("uname");
					String strLoginPCServer = jsonObject.getString("server");
					String strLoginPCWebPort;
					try {
						strLoginPCWebPort = jsonObject.getString("webport");
					}catch(Exception e1) {
						strLoginPCWebPort = "3390";
						e1.printStackTrace();
					}

					String strLoginPCPwd = curVoiPkg.getStrPassword();

					SaveInfo.saveStringInfo("temporaryName", strLoginPCName, this);
					SaveInfo.saveStringInfo("temporaryServer", strLoginPCServer, this);
					SaveInfo.saveStringInfo("temporaryWebport", strLoginPCWebPort, this);

					// 临时登录成功后，使用临时的用户名和服务器进入云电脑
					DLUtils.makeRdpFile(this, strLoginPCName, strLoginPCPwd, strLoginPCServer, "3389");
					try {
						DLUtils.connRemote(mContext);
						// 标记为临时登陆
						Constants.bLoginTemporary = true;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}else {
					DLUtils.showDialog(this, strMsg);
				}
			}catch(Exception e) {
				Log.e("BY", "CloudPackageActivity-->e1 = " + e.getMessage());
			}
		}
	}

	private void handlerVdiUserState(String strVdiState) {
		Log.d("BY", "YunPCActivity-->strVdiState = " + strVdiState);
		// This reply is a bare state code, not JSON.
		if(strVdiState != null && !strVdiState.equals("")) {
			// State 2 with the login action connects directly. With the restart action it starts a
			// background restart instead.
			if(strVdiState.equals("2")) {
				if(strVdiAction.equals(ACTION_VDI_LOGIN)) {
					if(mCloudPackageP.dialogVdiLogin != null && mCloudPackageP.dialogVdiLogin.isShowing()) {
						mCloudPackageP.dialogVdiLogin.dismiss();
					}
					
					Log.d("BY", "VDI makeRdpFile-->userName = " + curVdiPkg.getStrLoginName() + ", server = " + curVdiPkg.getStrSerip());

					DLUtils.makeRdpFile(mContext, curVdiPkg.getStrLoginName(), curVdiPkg.getStrLoginPwd(), curVdiPkg.getStrSerip(), "3389");
					try {
						DLUtils.connRemote(mContext);
					}catch(Exception e) {
						// Unlike the other connect calls, a connRemote failure here shows the RDP
						// install dialog rather than only logging.
						DLUtils.showInstallRDPDialog(mContext);
					}
				}else if(strVdiAction.equals(ACTION_VDI_RESTART_OR_BOOT)) {

					// 执行重启VDI操作
					new Thread(new Runnable() {
						@Override
						public void run() {
							String strResult = DLUtils.restartSystem(mContext, curVdiPkg.getStrIndiesId());
							if(mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = 73;
								msg.obj = strResult;
								mHandler.sendMessage(msg);
							}
						}
					}).start();
				}
			}else if(strVdiState.equals("4")) {

				// State 4 with the restart action boots the desktop in the background, and the
				// result comes back as what 74 to handlerVdiBoot. With the login action, both
				// dialogs are closed and the powered-off message is shown instead.
				if(strVdiAction.equals(ACTION_VDI_RESTART_OR_BOOT)) {
					// 执行启动VDI操作
					new Thread(new Runnable() {
						@Override
						public void run() {
							String strResult = DLUtils.vdiBoot(mContext, curVdiPkg.getStrIndiesId());
							if(mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = 74;
								msg.obj = strResult;
								mHandler.sendMessage(msg);
							}
						}
					}).start();
				}else{
					if(mCloudPackageP.dialogRestarting != null && mCloudPackageP.dialogRestarting.isShowing()) {
						mCloudPackageP.dialogRestarting.dismiss();
					}
					if(mCloudPackageP.dialogVdiLogin != null && mCloudPackageP.dialogVdiLogin.isShowing()) {
						mCloudPackageP.dialogVdiLogin.dismiss();
					}
					DLUtils.showDialog(mContext, mContext.getString(R.string.cloudpkg_screen_vdi_state_power_off));
				}
			}else {

				// All other codes close both dialogs and then show one message per code. For
				// example, 5 and 6 both show the overdue message, and an unlisted code such as 3
				// shows the maintaining message.
				if(mCloudPackageP.dialogRestarting != null && mCloudPackageP.dialogRestarting.isShowing()) {
					mCloudPackageP.dialogRestarting.dismiss();
				}

				if(mCloudPackageP.dialogVdiLogin != null && mCloudPackageP.dialogVdiLogin.isShowing()) {
					mCloudPackageP.dialogVdiLogin.dismiss();
				}

				if(strVdiState.equals("1")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_fault));

				}else if(strVdiState.equals("5") || strVdiState.equals("6")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_overdue));

				}else if(strVdiState.equals("7")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_restarting));

				} else if(strVdiState.equals("8")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_booting));

				} else if(strVdiState.equals("9")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_shutdowning));

				} else if(strVdiState.equals("10")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_reseting_pwd));

				} else if(strVdiState.equals("19")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_updating));

				} else if(strVdiState.equals("21")) {

					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_transfering));
				} else{
					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_vdi_state_maintaining));

				}
			}
		}else {
			// An empty state reply closes both dialogs. With the login action it still connects,
			// using the selected VDI credentials on port 3389 and a non-temporary login; with the
			// restart action nothing further happens.
			if(mCloudPackageP.dialogVdiLogin != null && mCloudPackageP.dialogVdiLogin.isShowing()) {
				mCloudPackageP.dialogVdiLogin.dismiss();
			}
			if(mCloudPackageP.dialogRestarting != null && mCloudPackageP.dialogRestarting.isShowing()) {
				mCloudPackageP.dialogRestarting.dismiss();
			}
			
			if(strVdiAction.equals(ACTION_VDI_LOGIN)) {
				DLUtils.makeRdpFile(this, curVdiPkg.getStrLoginName(), curVdiPkg.getStrLoginPwd(), curVdiPkg.getStrSerip(), "3389");
				try {
					// 不需要做临时登陆
					Constants.bLoginTemporary = false;
					DLUtils.connRemote(mContext);
				}catch(Exception e) {
					Log.e("BY", "CloudPackageActivity-->e2 = " + e.getMessage());
				}
			}
		}
	}

	private void handlerVdiBoot(String strVdiBoot) {
		if(mCloudPackageP.dialogRestarting != null && mCloudPackageP.dialogRestarting.isShowing()) {
			mCloudPackageP.dialogRestarting.dismiss();
		}

		// The network is checked before the reply, so being offline wins over any reply text.
		if(!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showDialog(this, getString(R.string.dlg_error_bad_network));

		}else if(strVdiBoot != null && !strVdiBoot.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strVdiBoot);
				String strSuccess = jsonObject.getString("success");
				// Only the exact values "true" and "false" show a dialog; any other success value
				// shows nothing.
				if(strSuccess.equals("true")) {

					DLUtils.showDialog(this, getString(R.string.cloudpkg_screen_boot_ok));

				}else if(strSuccess.equals("false")) {

					DLUtils.showDialog(this, getString(R.string.cloudpkg_screen_boot_faile));

				}
			}catch(Exception e) {
				// An unparsable reply shows a toast, while an empty or null reply shows a dialog
				// with the same text.
				DLUtils.showToast(this, getString(R.string.dlg_error_vdi_server_busy));
			}
		}else {
			DLUtils.showDialog(this, getString(R.string.dlg_error_vdi_server_busy));
		}
	}

	private void handlerRestartSystem(String strRestart) {
		Log.d("BY", "YunComputerActivity-->RestartSystemResult = " + strRestart);
		if(mCloudPackageP.dialogRestarting != null && mCloudPackageP.dialogRestarting.isShowing()) {
			mCloudPackageP.dialogRestarting.dismiss();
		}

		if(strRestart != null && !strRestart.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strRestart);
				String strSuccess = jsonObject.getString("success").toString();
				// Any success value other than "true" is shown as a failed restart. An empty or
				// null reply shows the server-busy toast.
				if(strSuccess.equals("true")) {
					DLUtils.showDialog(this, getString(R.string.cloudpkg_screen_restart_OK));

				}else {
					DLUtils.showDialog(this, getString(R.string.cloudpkg_screen_restart_faile));

				}
			}catch(Exception e) {
				DLUtils.showToast(this, getString(R.string.dlg_error_vdi_server_busy));
			}
		}else {
			DLUtils.showToast(this, getResources().getString(R.string.dlg_error_vdi_server_busy));
		}
	}

	/*
	 * nAction
	 * 0:文件管理器
	 * 1:桌面优化
	 * 2:系统重置
	 */
	private void handlerTestAccountInfo(String strResult, int nAction) {
		Log.d("BY", "strActiveResult = " + strResult);
		if(mCloudPackageP.dialogLinking != null && mCloudPackageP.dialogLinking.isShowing()) {
			mCloudPackageP.dialogLinking.dismiss();
		}

		if(!NetWorkInfo.isNetworkConnected(mContext)) {
			DLUtils.showDialog(mContext, getResources().getString(R.string.dlg_error_bad_network));

		}else if(strResult != null && !strResult.equals("")) {
			// A reply containing CO103 is dropped without any message.
			if(!strResult.contains("CO103")) {
				DLUtils.cloudPkgsSave(strResult, mContext);
				// The reply is only saved. The test account's name, server and web port are read
				// from saved settings.
				String testUserName = SaveInfo.getStringValue("testAccountName", mContext);
				String testServer = SaveInfo.getStringValue("testAccountServer", mContext);
				String testWebPort = SaveInfo.getStringValue("testAccountWebport", mContext);
				
				Log.d("BY", "testUser = " + testUserName + " , testServer = " + testServer);
				
				// With no saved server, the text stored under valueMainTestNoServer is shown
				// instead of a request.
				if(testServer != null && !testServer.equals("")) {
					// The two presenter calls take user name and server in opposite orders:
					// desktopOptimization takes the name first, and systemResetFirst takes the
					// server first.
					if(nAction == DESKTOP_OPTIMIZATION) {
						mCloudPackageP.desktopOptimization(testUserName, testServer, testWebPort);
					}else if(nAction == SYSTEM_RESET) {
						mCloudPackageP.systemResetFirst(testServer, testUserName, testWebPort);
					}
				}else {
					DLUtils.showDialog(mContext, SaveInfo.getStringValue("valueMainTestNoServer", mContext));
				}
			}
		}else {
			DLUtils.showDialog(mContext, getResources().getString(R.string.dlg_error_server_busy));
		}
	}

	private void handlerOptimization(String strResult) {
		Log.d("BY", "handlerOptimization-->res = " + strResult);
		// The dismiss is wrapped in try so that an exception while closing the dialog does not
		// stop result handling.
		if(mCloudPackageP.dialogOptimizing != null && mCloudPackageP.dialogOptimizing.isShowing()) {
			try {
				mCloudPackageP.dialogOptimizing.dismiss();
			}catch(Exception e) {}
		}

		// Because && binds tighter than ||, this branch runs when the reply is non-empty or the
		// network is up. For example, an empty reply on a connected device fails JSON parsing and
		// shows server busy, and a null reply throws on trim into the same catch. Only an empty or
		// null reply while offline reaches the toast.
		if(strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(this)) {
			try {
				strResult = strResult.trim();
				JSONObject jsonObject = new JSONObject(strResult);
				if(jsonObject.getString("success").equals("true")) {
					DLUtils.showDialog(mContext, mContext.getString(R.string.cloudpkg_menu_optimization_success_need_login_again));
				}else {
					DLUtils.showDialog(this, jsonObject.getString("msg"));
				}
			}catch(Exception e) {
				DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showToast(this, getResources().getString(R.string.dlg_error_bad_network));
		}
	}

	private void handReset(String strResult) {
		if(mCloudPackageP.dialogReseting != null && mCloudPackageP.dialogReseting.isShowing()) {
			mCloudPackageP.dialogReseting.dismiss();
		}

		// Same condition and outcomes as in handlerOptimization; success shows the reset message
		// that asks the user to log in again.
		if(strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(this)) {
			try { 
				strResult = strResult.trim();
				JSONObject jsonObject = new JSONObject(strResult);
				if(jsonObject.getString("success").equals("true")) {
					DLUtils.showDialog(mContext, mContext.getString(R.string.cloudpkg_menu_reset_success_need_login_again));
				}else {
					DLUtils.showDialog(this, jsonObject.getString("msg"));
				}
			}catch(Exception e) {
				DLUtils.showDialog(this, getResources().getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showToast(this, getResources().getString(R.string.dlg_error_bad_network));
		}
	} 
	
	private void handResetHaohua(String strResult) {
		Log.d("BY", "haohua reset  res = " + strResult);
		if(mCloudPackageP.dialogReseting1 != null && mCloudPackageP.dialogReseting1.isShowing()) {
			mCloudPackageP.dialogReseting1.dismiss();
		}

		// Same condition as in handlerOptimization.
		if(strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(mContext)) {
			try {
				strResult = strResult.trim();
				JSONObject jsonObject = new JSONObject(strResult);
				
				// The server's msg is shown whatever the success value is. A reply without msg
				// lands in the catch and shows server busy.
				DLUtils.showDialog(mContext, jsonObject.getString("msg"));
			}catch(Exception e) {
				DLUtils.showDialog(this, getResources().getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showToast(mContext,  mContext.getString(R.string.dlg_error_bad_network));
		}
	} 

	private void handlerRename(String strPagNameRes) {
		Log.d("BY", "strPagNameRes = " + strPagNameRes);
		if(mCloudPackageP.dialogRenameing != null && mCloudPackageP.dialogRenameing.isShowing()) {
			mCloudPackageP.dialogRenameing.dismiss();
		}

		if(strPagNameRes != null && !strPagNameRes.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strPagNameRes);
				if(jsonObject.getString("success").equals("true")) {
					// Refreshing the adapter shows the new name in the grid. The open menu
					// dialog's label is updated only when newPkgName is non-empty and the menu
					// dialog exists.
					mCloudPkgAdapter.notifyDataSetChanged();
					if(!mCloudPackageP.newPkgName.equals("") && mCloudPkgAdapter.menuDlg != null) {
						mCloudPkgAdapter.menuDlg.tvPkgName.setText(mCloudPackageP.newPkgName);
					}

					// The input dialog is closed only on success. On failure, mAnimDialog stays
					// open and the server message is shown over it.
					if(mCloudPackageP.mAnimDialog != null && mCloudPackageP.mAnimDialog.isShowing()) {
						mCloudPackageP.mAnimDialog.dismiss();
					}

					DLUtils.showToast(mContext, jsonObject.getString("msg"));
				}else {
					DLUtils.showDialog(this, jsonObject.getString("msg"));
				}
			}catch(Exception e) {
				DLUtils.showToast(mContext, mContext.getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		}

	}

	private void handlerRedeem(String strRes) {
		Log.d("BY", "handlerActive-->strRes = " + strRes);
		if(mCloudPackageP.dialogLinking != null && mCloudPackageP.dialogLinking.isShowing()) {
			mCloudPackageP.dialogLinking.dismiss();
		}

		// The network is checked first, so being offline wins over any reply text.
		if(!NetWorkInfo.isNetworkConnected(mContext)) {
			DLUtils.showDialog(mContext, getString(R.string.dlg_error_bad_network));

		}else if(strRes != null && !strRes.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(strRes);
				// On success the redeem dialog is closed and a fixed success text is shown. On
				// failure the dialog stays open under the server's msg.
				if(jsonObject.getString("success").equals("true")) {
					if(mCloudPackageP.mAnimDialog != null && mCloudPackageP.mAnimDialog.isShowing()) {
						mCloudPackageP.mAnimDialog.dismiss();
					}
					DLUtils.showDialog(mContext, getString(R.string.cloudpkg_screen_redeem_success));
				}else {
					DLUtils.showDialog(mContext, jsonObject.getString("msg"));
				}
			}catch(Exception e) {
				DLUtils.showToast(mContext, mContext.getString(R.string.dlg_error_server_busy));
			}
		}else {
			DLUtils.showDialog(mContext, getResources().getString(R.string.dlg_error_server_busy));
		}
	}

	@Override
	public void onCloudPkgRes(CloudPackage cloudPkg) {
		// Called by the adapter when a package is chosen. VDI and VOI replies read these fields
		// when they arrive, so a reply still pending after a new selection acts on the newly
		// selected package.
		curCloudPkg = cloudPkg;
		curVdiPkg = curCloudPkg.getVdiPackage();
		curVoiPkg = curCloudPkg.getVoiPackage();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// A key press inside DoubleClickTool's fast-click window is consumed. For example, a quick
		// second Back press never reaches the activity.
		if(!DoubleClickTool.isFastDoubleClick()) {
			return super.onKeyDown(keyCode, event);
		}else {
			
			return true;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// bFirst is static, so it is reset here; the next instance then shows the loading dialog
		// and takes the first-load paths again.
		bFirst = true;

		if(mHandler != null) {
			mHandler.removeMessages(64);
		}

	}

}
