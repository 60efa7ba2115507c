/*
 * Shows download items in a grid, or a placeholder when there are none. Items first come from the
 * saved list. The handler, passed to each adapter it builds, updates progress (message 9),
 * rebuilds the grid from the shared DownloadList singleton (message 11) or shows a failure dialog
 * (message 12). onDestroy saves the singleton's list.
 */
package com.lornelia.cloudtv.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lornelia.adapter.FileDownloadAdapter;
import com.lornelia.cloudtv.R;
import com.lornelia.entities.DownloadItem;
import com.lornelia.entities.DownloadList;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.SaveInfo;

import java.util.List;

public class FileDownloadFragment extends Fragment {
	
	private GridView gvContent;
	private RelativeLayout rltlytNull;
	private Activity activity;

	private FileDownloadAdapter adapter;
	private List<DownloadItem> downloadItems;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is set because onAttach precedes onCreate; this saved list is shown until
		// message 11 switches to the singleton's list.
		downloadItems = SaveInfo.getDownLoadItemList(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_file_content,
				container, false);

		gvContent = (GridView) rootView.findViewById(R.id.filescreen_id_grid);
		rltlytNull = (RelativeLayout) rootView.findViewById(R.id.fillscreen_id_file_null);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start: with items a new adapter is built each time; with none the grid
		// gets no adapter and the placeholder shows.
		if (downloadItems.size() == 0) {
			rltlytNull.setVisibility(View.VISIBLE);
		} else {
			rltlytNull.setVisibility(View.INVISIBLE);
			adapter = new FileDownloadAdapter(downloadItems, handler, gvContent, activity);
			gvContent.setAdapter(adapter);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 9:
				// adapter is non-null only after onStart found items or message 11 built one.
				adapter.updateProgress(msg.arg1);
				break;
			case 11:
				// Placeholder visibility follows the singleton's size, and the grid is rebuilt
				// from that same list.
				if (DownloadList.getInstance().getListDownloadItems().size() == 0) {
					rltlytNull.setVisibility(View.VISIBLE);
				} else {
					rltlytNull.setVisibility(View.INVISIBLE);
				}
				downloadItems = DownloadList.getInstance().getListDownloadItems();
				adapter = new FileDownloadAdapter(downloadItems, handler, gvContent, activity);
				gvContent.setAdapter(adapter);
				break;
			case 12:
				// Avoids getResources on a detached fragment when the failure arrives late.
				if (isAdded()) {
					DLUtils.showDialog(activity, getResources().getString(R.string.dlg_download_file_failed));
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the singleton's list, not downloadItems, so changes made after message 11 are
		// kept.
		SaveInfo.saveDownloadList(DownloadList.getInstance().getListDownloadItems(), activity);
	}

}
