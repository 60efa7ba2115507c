/*
 * Shows a grid of files for one directory. It first fills the grid from a list saved on the device
 * for that path. If the network is up, it then fetches a fresh listing on a worker thread and
 * passes the text to the main thread as a Handler message with what 8. The handler parses that
 * text into the same list the adapter holds, saves it under the path and refreshes the grid, or
 * shows a toast when the text is empty. Login name, server and port come from saved values read in
 * onCreate.
 */
package com.lornelia.cloudtv.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lornelia.adapter.FileContentAdapter;
import com.lornelia.cloudtv.R;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能:文件列表界面的网格布局的fragment(我的文件和系统路径)
 * 
 */
public class FileContentFragment extends Fragment {

	private GridView gvContent;// 文件内容的网格视图
	private RelativeLayout rltlytNull;// 没有文件时显示
	private String strInputDir;// 传过来的路径
	/**
	 * The adapter keeps this same list object, so the handler clears and refills it in place
	 * instead of replacing it.
	 */
	List<Map<String, Object>> listFiles = new ArrayList<Map<String, Object>>();// 获取返回的文件列表信息
	private Dialog dialogLoading;// 正在加载
	private Activity activity;
	private FileContentAdapter contentAdapter;
	private String strUserName;
	private String strServer;
	private String strPort;
	/**
	 * Static, so a value set by one instance stays for later instances that pass no first
	 * argument. Only the text first turns on the special-folder requests.
	 */
	public static String strFirst;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is already set here, because onAttach runs before onCreate.
		strUserName = SaveInfo.getStringValue("user_name",
				activity);
		strServer = SaveInfo.getStringValue("rdp_server",
				activity);
		strPort = SaveInfo.getStringValue(
				"web_port", activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_file_content, container,
				false);
		gvContent = (GridView) view.findViewById(R.id.filescreen_id_grid);
		rltlytNull = (RelativeLayout) view
				.findViewById(R.id.fillscreen_id_file_null);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 获取传过来的值
		if (getArguments() != null
				&& getArguments().getString("fatherdir") != null) {
			strInputDir = getArguments().getString("fatherdir");
		} else {
			// Default path when no fatherdir argument is given. For example, login name tv01 gives
			// VMDIR/tv01/C/.
			strInputDir = new StringBuilder().append("VMDIR/").append(strUserName)
					.append("/C/").toString();
		}
		// With no first argument, strFirst keeps whatever value it held before.
		if (getArguments() != null && getArguments().getString("first") != null) {
			strFirst=getArguments().getString("first");
		} 
		// 展示数据
		listFiles = SaveInfo.getFileList(activity, strInputDir);
		// The placeholder shows when the saved list for this path is empty, before any network
		// fetch.
		if (listFiles.size() == 0) {
			rltlytNull.setVisibility(View.VISIBLE);
		} else {
			rltlytNull.setVisibility(View.INVISIBLE);
		}
		// 绑定数据
		contentAdapter = new FileContentAdapter(listFiles, activity,handler);
		gvContent.setAdapter(contentAdapter);
		gvContent.setVisibility(View.VISIBLE);

		// 从服务器获取文件列表
		if (NetWorkInfo.isNetworkConnected(activity)) {
			dialogLoading = DLUtils.getProgressDialogCancle(activity,
					getString(R.string.file_list_screen_loading));
			dialogLoading.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String strDevicesInfo = "";
					// When strFirst is first and the path contains VMDIR/<name>/C/Users/<name>/
					// followed by Videos, Pictures, Documents or Music, the listing comes from
					// getMyFilesInfo with the matching category string. Any other path uses the
					// plain directory listing. The checks use contains, so subfolders of those
					// folders match too.
					if(strFirst!=null&&strFirst.equals("first")&&strInputDir.contains(new StringBuilder()
					.append("VMDIR/").append(strUserName).append("/C/Users/").append(strUserName).append("/Videos").toString())){
						 strDevicesInfo = DLUtils
								.getMyFilesInfo(strUserName,strServer,
										strPort,
										getResources().getString(R.string.file_list_screen_video));
					}else if(strFirst!=null&&strFirst.equals("first")&&strInputDir.contains(new StringBuilder()
					.append("VMDIR/").append(strUserName).append("/C/Users/").append(strUserName).append("/Pictures").toString())){
							 strDevicesInfo = DLUtils
									.getMyFilesInfo(strUserName,strServer,
											strPort,
											getResources().getString(R.string.file_list_screen_img));
					}else if(strFirst!=null&&strFirst.equals("first")&&strInputDir.contains(new StringBuilder()
					.append("VMDIR/").append(strUserName).append("/C/Users/").append(strUserName).append("/Documents").toString())){
							 strDevicesInfo = DLUtils
									.getMyFilesInfo(strUserName,strServer,
											strPort,
											getResources().getString(R.string.file_list_screen_doc));
					}else if(strFirst!=null&&strFirst.equals("first")&&strInputDir.contains(new StringBuilder()
					.append("VMDIR/").append(strUserName).append("/C/Users/").append(strUserName).append("/Music").toString())){
							 strDevicesInfo = DLUtils
									.getMyFilesInfo(strUserName,strServer,
											strPort,
											getResources().getString(R.string.file_list_screen_music));
					}else{
						strDevicesInfo = DLUtils.getFilesInfo(activity,
								strInputDir, strUserName);
					}
					// read once: onDestroy may set `handler` to null on the main thread meanwhile
					Handler handlerResult = handler;
					if (handlerResult != null) {
						Message msg = handlerResult.obtainMessage();
						msg.obj = strDevicesInfo;
						// 8 is the only code the handler acts on, and onDestroy removes pending
						// messages by the same value.
						msg.what = 8;
						handlerResult.sendMessage(msg);
					}

				}
			}).start();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				if (null != dialogLoading && dialogLoading.isShowing()) {
					dialogLoading.dismiss();
				}
				String strFilesInfo = (String) msg.obj;
				// An empty string leaves the saved list on screen. The toast then says whether the
				// network has dropped or, if it is still up, that the server is busy.
				if (!strFilesInfo.equals("")) {
					// Refilling in place keeps the adapter's reference valid for
					// notifyDataSetChanged.
					listFiles.clear();
					DLUtils.handlerFilesInfo(listFiles, strFilesInfo, false,
							activity);
					if (listFiles.size() == 0) {
						rltlytNull.setVisibility(View.VISIBLE);
					} else {
						rltlytNull.setVisibility(View.INVISIBLE);
					}
					// Saved under strInputDir, so the next open of this path shows the list at
					// once.
					SaveInfo.saveFileList(listFiles, activity, strInputDir);
					contentAdapter.notifyDataSetChanged();

				} else {
					if (!NetWorkInfo.isNetworkConnected(activity)) {
						DLUtils.showToast(activity,
								getString(R.string.dlg_error_bad_network));
					} else {
						DLUtils.showToast(
								activity,
								activity.getResources().getString(
										R.string.dlg_error_server_busy));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != dialogLoading && dialogLoading.isShowing()) {
			dialogLoading.dismiss();
		}
		// Clears queued results before the field is nulled, and workers that read the field
		// afterwards see null and send nothing.
		handler.removeMessages(8);
		handler = null;
	}
}
