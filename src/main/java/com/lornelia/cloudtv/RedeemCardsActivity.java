/*
 * Lets the stored user redeem a card code for a chosen region and then refreshes the saved account
 * data. On create it reads the saved user name and password, and a worker thread fetches the
 * region list and posts it to the handler as message 50, which fills the grid. Confirm checks the
 * input and starts a worker that redeems the code with the chosen region's city_id, posting the
 * reply as message 39. On success another worker logs in again, rewrites the saved account fields
 * and broadcasts a login-success intent. The handler is created on the main thread, so all view
 * and dialog work runs there.
 */
package com.lornelia.cloudtv;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lornelia.adapter.RegionsAdapter;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCardsActivity extends BaseActivity {

	private EditText edtCardNums;
	private Button btnConfrim;
	/**
	 * Progress dialog shown while a redemption request is in flight; dismissed by handlerRecharge
	 * or onDestroy.
	 */
	private Dialog dialogLinking;
	/**
	 * Read once in onCreate and sent with every redemption; login() re-reads the password from
	 * storage instead.
	 */
	private String strUserName;
	private String strPwd;
	GridView gridViewRegions;
	List<Map<String, String>> listRegions;
	TextView tvRegion;
	/**
	 * Bridges worker threads to the main thread: what 39 carries the redemption reply, what 50 the
	 * region list JSON, both as msg.obj strings.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 39:
				String strRecharge = msg.obj.toString().trim();
				Log.d("BY", "RedeemCardsActivity-->strRecharge = " + strRecharge);
				handlerRecharge(strRecharge);
				break;
			case 50:
				String strRegionList = msg.obj.toString().trim();
				handlerRegionList(strRegionList);
				break;
			}
		}
	};
	/**
	 * Index into listRegions of the chosen region; -1 means none chosen, which recharge() rejects.
	 */
	private int nSelectRegion = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_cards);
		strUserName = SaveInfo.getStringValue("user_name", this);
		strPwd = SaveInfo.getStringValue("password", this);
		initView();
		// The region list is fetched off the main thread; the null check lets a reply that arrives
		// after onDestroy be dropped instead of posted.
		new Thread(new Runnable() {
			public void run() {
				String strResult = DLUtils.getRegionList();
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 50;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Sets the label to area and region joined by a dash, e.g. area "North" and region "Haidian"
	 * give "North-Haidian"; index must be a valid position in listRegions.
	 */
	public void selectRegion(int index) {
		nSelectRegion = index;
		if (listRegions.get(nSelectRegion).get("region").equals(listRegions.get(nSelectRegion).get("city")))
		{
			tvRegion.setText(listRegions.get(nSelectRegion).get("area") + "-" + listRegions.get(nSelectRegion).get("region"));
		}
		else
		{
			tvRegion.setText(listRegions.get(nSelectRegion).get("area") + "-" + listRegions.get(nSelectRegion).get("region"));
		}
		
	}

	private void handlerRegionList(String strRegionList) {
		Log.d("BY", "handlerRegionList-->strRegionList:" + strRegionList);
		// A fresh list replaces any earlier one, so a second reply does not append duplicates.
		listRegions = new ArrayList<Map<String, String>>();
		try {
			JSONArray arr = new JSONArray(strRegionList);
			for (int i = 0; i < arr.length(); i++) {
				// getString throws if any of the four keys is missing, which ends the loop;
				// entries parsed so far stay in the list but no adapter is set.
				JSONObject temp = (JSONObject) arr.get(i);
				String city = temp.getString("city");
				String city_id = temp.getString("city_id");
				String region = temp.getString("region");
				String area = temp.getString("area");
				Map<String, String> regionMap = new HashMap<String, String>();
				regionMap.put("city", city);
				regionMap.put("city_id", city_id);
				regionMap.put("region", region);
				regionMap.put("area", area);
				listRegions.add(regionMap);
			}
			// The grid is only populated when the whole array parses.
			gridViewRegions.setAdapter(new RegionsAdapter(listRegions, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initView() {
		super.initView();
		edtCardNums = (EditText) findViewById(R.id.redeemcard_screen_id_input);
		btnConfrim = (Button) findViewById(R.id.redeemcard_screen_id_confirm);
		gridViewRegions = (GridView) findViewById(R.id.redeemcard_screen_id_gridview_region);
		tvTittle.setText(getString(R.string.redeem_card_screen_title));
		tvRegion = (TextView) findViewById(R.id.redeemcard_screen_id_region_txt);
		edtCardNums.requestFocus();
		btnConfrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				recharge();
			}
		});
	}

	private void recharge() {
		// Captured as final so the worker thread below can read it.
		final String strCode = edtCardNums.getText().toString().trim();
		// Checks run in order: network first, then an empty code, then a missing region, each
		// showing its own toast and sending nothing.
		if (!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(this, getString(R.string.dlg_error_bad_network));
		} else if (strCode.equals("")) {
			DLUtils.showToast(this, getString(R.string.redeem_card_screen_input_card_nums));
		} else if (nSelectRegion == -1) {
			DLUtils.showToast(this, getString(R.string.msg_select_region));
		} else {
			dialogLinking = DLUtils.getProgressDialog(this,
					getString(R.string.redeem_card_screen_activating));
			dialogLinking.show();
			new Thread(new Runnable() {
				public void run() {
					// listRegions and nSelectRegion are read when the thread runs, so a selection
					// changed meanwhile is the one sent.
					String strResult = DLUtils.RechageByRedeemCards(strUserName, strPwd, strCode,
							listRegions.get(nSelectRegion).get("city_id"));
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 39;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	private void handlerRecharge(String strRecharge) {
		// Dismissed before parsing so the dialog closes whatever the reply contains.
		if (dialogLinking != null) {
			if (dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
		}
		try {
			JSONObject jsonObject = new JSONObject(strRecharge);
			String strMsg = jsonObject.getString("msg");
			// getString turns a JSON true into "true", and parseBoolean accepts only "true"
			// ignoring case; any other value counts as failure.
			boolean bSuccess = Boolean.parseBoolean(jsonObject.getString("success"));
			if (bSuccess) {
				DLUtils.showDialog(this, strMsg);
				// login() blocks on DLUtils.userLogin, so it runs on its own thread rather than
				// the handler's.
				new Thread(new Runnable() {
					public void run() {
						login();
					}
				}).start();
			} else {
				DLUtils.showDialog(this, strMsg);
			}
		} catch (JSONException e) {
			// Reached when the reply is not JSON or lacks "msg" or "success".
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		}
	}

	// Logs in again to refresh the stored account info after a successful recharge
	private void login() {
		String strUserName = RedeemCardsActivity.this.strUserName;
		// Password and channel id come from storage, not from the fields set in onCreate.
		String strpasswd = SaveInfo.getStringValue("password", RedeemCardsActivity.this);
		String strChannelId = SaveInfo.getStringValue("channel_id", RedeemCardsActivity.this);

		String strServer;
		String strEmail;
		String strRole;
		String strRegTime;
		String strEndTime;
		String strRegCloudTime;
		String strState;
		String strRdpPort;
		String strWebPort;
		String strPassword;
		// Optional fields start empty so a missing key is saved as "".
		String strPushTag = "";
		String strVip = "";
		String strUseTime= "";
		String strConfig = "";
		String strPhone = "";
		String strVisionName = "";
		String strRegion = "";
		String strResult = DLUtils.userLogin(strUserName, strpasswd, strChannelId);
		// Null, empty, or any reply containing "CO103" skips all saving and leaves
		// Constants.bLogin unchanged.
		if (strResult != null && !strResult.equals("") && !strResult.contains("CO103")) {
			try {
				JSONObject jsonObject2 = new JSONObject(strResult);
				// These required keys throw if missing, jumping to the catch before anything is
				// saved.
				strServer = jsonObject2.getString("serip");
				strEmail = jsonObject2.getString("uemail");

				strRole = jsonObject2.getString("role");
				strRegTime = jsonObject2.getString("regtime");
				strEndTime = jsonObject2.getString("endtime");
				strRegCloudTime = jsonObject2.getString("regcloudtime");
				strState = jsonObject2.getString("state");
				strRdpPort = jsonObject2.getString("rdpport");
				strWebPort = jsonObject2.getString("webport");
				strUserName = jsonObject2.getString("uname");
				// The stored password is the decrypted form of "upasswd", not the raw value.
				strPassword = DLUtils.decryptionWithKey(jsonObject2.getString("upasswd"));
				try {
					// Each optional key has its own try so one missing key does not stop the
					// others.
					strVip = jsonObject2.getString("vip");
				} catch (Exception e) {
					strVip = "";
				}
				
				try {
					strPushTag = jsonObject2.getString("push_tag");
				} catch (Exception e) {
					strPushTag = "";
				}
				try {
					strUseTime = jsonObject2.getString("usetime");
				} catch (Exception e) {
					strUseTime = "";
				}
				try {
					strConfig = jsonObject2.getString("config");
				} catch (Exception e) {
					strConfig = "";
				}
				try {
					strPhone = jsonObject2.getString("phone");
				} catch (Exception e) {
					strPhone = "";
				}
				try {
					strVisionName = jsonObject2.getString("vipVersionName");
				} catch (Exception e) {
					strVisionName = "";
				}
				try {
					strRegion = jsonObject2.getString("region");
				} catch (Exception e) {
					strRegion = "";
				}
				
				String strDelete ="";
				try {
					strDelete = jsonObject2.getString("deleted");
				} catch (Exception e) {
					strDelete = "";
				}
				SaveInfo.saveStringInfo("rdp_server", strServer, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("reg_email", strEmail, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("role", strRole, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("reg_time", strRegTime, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("reg_cloud_time", strRegCloudTime,
						RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("end_time", strEndTime, RedeemCardsActivity.this);
				
				// A "deleted" value of "1" overrides the server state and stores "4"; any other
				// value stores "state" as sent.
				if(strDelete.equals("1"))
				{
					SaveInfo.saveStringInfo("intivating_state", "4", RedeemCardsActivity.this);
				}
				else
				{
					SaveInfo.saveStringInfo("intivating_state", strState, RedeemCardsActivity.this);
				}
				
				
				SaveInfo.saveStringInfo("rdp_port", strRdpPort, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("rdp_config", strConfig, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("web_port", strWebPort, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("user_name", strUserName, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("password", strPassword, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("reg_phone", strPhone, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("version_name", strVisionName, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("use_time", strUseTime, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("push_tag", strPushTag, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("vip", strVip, RedeemCardsActivity.this);
				SaveInfo.saveStringInfo("region", strRegion, RedeemCardsActivity.this);
				// The refreshed user name, password and saved remember-password flag form one
				// entry; if DLUtils.isStringInList finds it in the stored list it goes through
				// updateToFirstString, otherwise addUser, and the result is saved back either way.
				List<Map<String, Object>> listUserList = SaveInfo.getUserList(RedeemCardsActivity.this);
				Map<String, Object> userMap = new HashMap<String, Object>();
				userMap.put("username", strUserName);
				userMap.put("password", strPassword);
				userMap.put("remberpwd", SaveInfo.getStringValue("rem_password", RedeemCardsActivity.this));
				if (DLUtils.isStringInList(userMap, listUserList)) {
					listUserList = DLUtils.updateToFirstString(userMap, listUserList);
					SaveInfo.saveUserList(RedeemCardsActivity.this, listUserList);
				} else {
					listUserList = DLUtils.addUser(userMap, listUserList);
					SaveInfo.saveUserList(RedeemCardsActivity.this, listUserList);
				}
			} catch (Exception e) {
				Constants.bLogin = false;
				return;
			}
			// Set only after every save has gone through, just before the broadcast.
			Constants.bLogin = true;
			Intent intent = new Intent();
			intent.setAction("com.lornelia.tvpc.loginsuccess");
			sendBroadcast(intent);// 发送登陆成功的广播
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a dialog left open if the activity ends mid-request.
		if (dialogLinking != null) {
			if (dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
		}
		// Drops a queued redemption reply; nulling the handler then makes worker threads skip
		// posting.
		handler.removeMessages(39);
		handler = null;
	}
}
