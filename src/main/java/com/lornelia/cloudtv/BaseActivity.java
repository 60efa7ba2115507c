/*
 * Gives every screen a shared title bar and listens for three app-wide broadcasts for as long as
 * the screen exists. onCreate registers one receiver and onDestroy removes it. Subclasses call
 * initView after setContentView so the views can be found. After that, the receiver redraws the
 * unread badge from SaveMsg.nNotReadMsgNum and the network icon whenever the matching broadcast
 * arrives.
 */
package com.lornelia.cloudtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.entities.SaveMsg;

/**
 * Base of the app's screens. initView binds the title bar of layout title_back: back, title, the
 * messages button with the unread count (opens SystemMsgActivity) and the network icon. Layouts
 * without a title bar leave those views null. Every screen closes on com.lornelia.kill.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * The index is the Wi-Fi signal level. The array length is also the number of levels passed to
	 * calculateSignalLevel, so adding an icon adds a level.
	 */
	private static final int[] WIFI_ICONS = { R.drawable.wifi0, R.drawable.wifi1,
			R.drawable.wifi2, R.drawable.wifi3, R.drawable.wifi4 };

	protected TextView tvTittle;
	protected View lnrlytMsg;
	private TextView tvMsgCount;
	private ImageView imgNetwork;

	/**
	 * Until initView has run, the badge and icon fields are null, so the refresh calls made from
	 * here return early instead of failing.
	 */
	private BroadcastReceiver baseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lornelia.kill".equals(action)) {
				finish();
			} else if (SaveMsg.BROACAST_MSG_RECEIVER_MESSAGE.equals(action)) {
				showNotReadMsg();
			} else if ("com.lornelia.tvpc.network".equals(action)) {
				showNetwork();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.lornelia.kill");
		filter.addAction(SaveMsg.BROACAST_MSG_RECEIVER_MESSAGE);
		filter.addAction("com.lornelia.tvpc.network");
		// This registration is paired with the unregister in onDestroy; removing either one breaks
		// that pairing.
		registerReceiver(baseReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(baseReceiver);
		super.onDestroy();
	}

	/**
	 * Must run after setContentView because it looks views up in the current layout. Both the back
	 * arrow and the title text close the screen.
	 */
	public void initView() {
		View.OnClickListener backListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		View imgBack = findViewById(R.id.base_screen_return_img);
		if (imgBack != null) {
			imgBack.setOnClickListener(backListener);
		}
		tvTittle = (TextView) findViewById(R.id.base_screen_return_title);
		if (tvTittle != null) {
			tvTittle.setOnClickListener(backListener);
		}
		initTitle();
	}

	/**
	 * Binds the messages button (menuscreen_id_system_msg), the unread count (tag "msg_count") and
	 * the network icon (tag "network").
	 */
	public void initTitle() {
		lnrlytMsg = findViewById(R.id.menuscreen_id_system_msg);
		if (lnrlytMsg != null) {
			lnrlytMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(BaseActivity.this, SystemMsgActivity.class));
				}
			});
		}
		// The views are found by tag across the whole window rather than by id, so any layout that
		// tags a TextView "msg_count" or an ImageView "network" gets them.
		View decor = getWindow().getDecorView();
		tvMsgCount = (TextView) decor.findViewWithTag("msg_count");
		imgNetwork = (ImageView) decor.findViewWithTag("network");
		// Draws the current state at once instead of waiting for the next broadcast.
		showNotReadMsg();
		showNetwork();
	}

	private void showNotReadMsg() {
		if (tvMsgCount == null) {
			return;
		}
		// A count of 0 or less hides the badge; a count of 3 shows "3".
		if (SaveMsg.nNotReadMsgNum > 0) {
			tvMsgCount.setText(String.valueOf(SaveMsg.nNotReadMsgNum));
			tvMsgCount.setVisibility(View.VISIBLE);
		} else {
			tvMsgCount.setVisibility(View.GONE);
		}
	}

	/** Ethernet, or Wi-Fi by its signal level; wifi0 when neither is connected. */
	private void showNetwork() {
		if (imgNetwork == null) {
			return;
		}
		int nIcon = R.drawable.wifi0;
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
				nIcon = R.drawable.ethernet;
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
				// calculateSignalLevel maps the RSSI to 0..4 for five levels, so the strongest
				// level picks index 4, which is wifi4.
				nIcon = WIFI_ICONS[WifiManager.calculateSignalLevel(
						wifiManager.getConnectionInfo().getRssi(), WIFI_ICONS.length)];
			}
		}
		imgNetwork.setImageResource(nIcon);
	}
}
