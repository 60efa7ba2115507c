/*
 * Personal center screen with buttons for account info, card redemption and recharge. When the
 * user is not logged in, a click records its target in Constants.strLoginFrom and opens
 * LoginDialog. A later broadcast with action "com.lornelia.tvpc.handlerdifferent" makes
 * handlerFromDifferent open the recorded screen. The receiver is registered in onCreate and
 * unregistered in onDestroy on the same context.
 */
package com.lornelia.cloudtv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lornelia.cloudtv.InformationActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.RechargeActivity;
import com.lornelia.cloudtv.RedeemCardsActivity;
import com.lornelia.utils.Constants;
import com.lornelia.utils.Log;
import com.lornelia.widget.LoginDialog;

/**
 * 个人中心Fragment
 */
public class FragmentCenter extends Fragment implements View.OnClickListener{
	
	Button btnMyInfo;
	Button btnRedeemCards;
	Button btnRecharge;
	Button btnVip;
	
	RelativeLayout rltlyrPhoneApk;

	private Context context;

	/**
	 * 登录后接收广播
	 */
	BroadcastReceiver changeAccountRecerver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already admits only this action; the check repeats it.
			if (intent.getAction().equals("com.lornelia.tvpc.handlerdifferent")) {
				handlerFromDifferent();
			}
		}
	};
	
	/**
	 * 根据未登录前点击项采取相应跳转处理
	 */
	private void handlerFromDifferent() {
		// Values match those set in onClick; any other value opens nothing.
		if (Constants.strLoginFrom.equals("account_info")) {
			gotoMyInfo();
		} else if (Constants.strLoginFrom.equals("recharge")) {
			gotoRecharge();
		} else if (Constants.strLoginFrom.equals("redeem_cards")) {
			gotoRedeemCards();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so onDestroy unregisters on the same context the receiver was registered with.
		context = getActivity();

		// 广播：登录后按未登录前点击项跳转
		IntentFilter changeAccountFilter = new IntentFilter("com.lornelia.tvpc.handlerdifferent");
		// Paired with unregisterReceiver in onDestroy; each instance registers exactly once.
		context.registerReceiver(changeAccountRecerver, changeAccountFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.frag_center, container, false);
		btnMyInfo = (Button) parent.findViewById(R.id.center_screen_my_information);
		btnRedeemCards = (Button) parent.findViewById(R.id.center_screen_redeem_cards);
		btnRecharge = (Button) parent.findViewById(R.id.center_screen_recharge);
		rltlyrPhoneApk = (RelativeLayout) parent.findViewById(R.id.center_screen_phone_apk_qrcode);
		
		btnMyInfo.setOnClickListener(this);
		btnRedeemCards.setOnClickListener(this);
		btnRecharge.setOnClickListener(this);
		rltlyrPhoneApk.setOnClickListener(this);
		
		return parent;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// 个人信息
		case R.id.center_screen_my_information:
			// Login gate: remember the target, show the dialog and stop; after login, the
			// broadcast opens the screen.
			if (!Constants.bLogin) {
				Constants.strLoginFrom = "account_info";
				new LoginDialog(getActivity()).showLoginDialog();
				return;
			}
			gotoMyInfo();
			break;
		// 卡券兑换
		case R.id.center_screen_redeem_cards:
			if (!Constants.bLogin) {
				Constants.strLoginFrom = "redeem_cards";
				new LoginDialog(getActivity()).showLoginDialog();
				return;
			}
			gotoRedeemCards();
			break;
		// 充值
		case R.id.center_screen_recharge:
			// Same gate as the other buttons, written as if/else so the log line below runs either
			// way.
			if (!Constants.bLogin) {
				Constants.strLoginFrom = "recharge";
				new LoginDialog(getActivity()).showLoginDialog();
			} else {
				gotoRecharge();
			}
			Log.d("BY", "apk download");
			break;
		// 手机 apk 下载
		case R.id.center_screen_phone_apk_qrcode:
			// Tapping the QR area only logs.
			Log.d("BY", "apk download");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 跳到个人信息界面
	 */
	private void gotoMyInfo() {
		Intent intentMyInfo = new Intent(getActivity(), InformationActivity.class);
		startActivity(intentMyInfo);
	}
	/**
	 * 跳到兑换卡
	 */
	private void gotoRedeemCards() {
		Intent intentMyInfo = new Intent(getActivity(), RedeemCardsActivity.class);
		startActivity(intentMyInfo);
	}
	/**
	 * 跳到充值界面
	 */
	private void gotoRecharge() {
		
		Intent intentMyInfo = new Intent(getActivity(), RechargeActivity.class);
		startActivity(intentMyInfo);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		context.unregisterReceiver(changeAccountRecerver);
	}
	

}
