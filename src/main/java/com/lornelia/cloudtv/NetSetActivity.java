/*
 * Network settings screen whose Ethernet, Wi-Fi and speed rows are found in initView and given
 * this activity as their click listener. onClick has only a default branch, so a tap does nothing
 * in this class.
 */
package com.lornelia.cloudtv;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class NetSetActivity extends BaseActivity implements View.OnClickListener {
	
	RelativeLayout rltlytEthernet, rltlytWifi, rltlytNetSpeed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_set);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		rltlytEthernet = (RelativeLayout) findViewById(R.id.netset_screen_id_ethernetset);
		rltlytWifi = (RelativeLayout) findViewById(R.id.netset_screen_id_wifi);
		rltlytNetSpeed = (RelativeLayout) findViewById(R.id.netset_screen_id_speed);
		
		rltlytEthernet.setOnClickListener(this);
		rltlytWifi.setOnClickListener(this);
		rltlytNetSpeed.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
