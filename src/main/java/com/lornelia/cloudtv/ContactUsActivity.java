/*
 * Shows the contact-us layout with the shared title bar and then sets its title; initView must run
 * first because it assigns tvTittle.
 */
package com.lornelia.cloudtv;

import android.os.Bundle;

/**
 * Setting > contact us: the service's contact details.
 */
public class ContactUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		initView();
		tvTittle.setText(getString(R.string.contact_us_screen_title));
	}
}
