/*
 * Menu fragment that inflates the system optimization layout and wires its two image buttons,
 * system optimization and system reset, to itself as click listener. onClick tells the two apart
 * by view id.
 */
package com.lornelia.cloudtv.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornelia.cloudtv.R;

public class MenuOptimizationFragment extends Fragment implements View.OnClickListener {

	private ImageView imgSystemOptimization;
	private ImageView imgSystemReset;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_menu_system_optimization, container, false);
		initView(rootView);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Must run on the freshly inflated root before the fields are used; both images route their
	 * clicks to this fragment's onClick.
	 */
	private void initView(View rootView) {
		imgSystemOptimization = (ImageView) rootView
				.findViewById(R.id.menuscreen_id_system_optimization);
		imgSystemReset = (ImageView) rootView
				.findViewById(R.id.menuscreen_id_system_reset);

		imgSystemOptimization.setOnClickListener(this);
		imgSystemReset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuscreen_id_system_optimization:// 系统优化

			break;
		case R.id.menuscreen_id_system_reset:// 系统还原

			break;
		}
	}

}
