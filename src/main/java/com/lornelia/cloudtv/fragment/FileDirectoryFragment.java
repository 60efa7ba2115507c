/*
 * Shows the signed-in user's remote file tree as a list, opens a folder when a row is clicked, and
 * loads the user's head portrait. On activity creation it first fills the list from the copy saved
 * under "VMDIR/<user>/". It then fetches fresh file info on a worker thread and posts it to
 * handler as message 8. The handler refills the same list, appends four fixed user folders and a
 * download entry, saves the list and selects row 0. Each click maps an entry to a parent directory
 * and a marker and passes them to the host activity if it implements FileDirClickListenter.
 */
package com.lornelia.cloudtv.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelia.adapter.FileDirectoryAdapter;
import com.lornelia.cloudtv.R;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.HeadPortrait;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDirectoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Position of the last clicked row, kept static so it outlives the instance; onDestroy resets
	 * it to 0.
	 */
	public static int TRAYSELECT = 0;

	private ImageView imgHeadPortrait;
	private TextView tvUserName;
	private ListView lvFileDirectory;
	
	private Activity activity;
	private FileDirectoryAdapter directoryAdapter;
	/**
	 * The list object handed to the adapter is later cleared and refilled by handler rather than
	 * replaced, so no new adapter has to be set.
	 */
	private List<Map<String, Object>> listFiles = new ArrayList<Map<String, Object>>();
	private String strUserName;
	private String strInputDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is already set here because onAttach runs before onCreate.
		strUserName = SaveInfo.getStringValue("user_name", activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_file_directory,
				container, false);

		initView(rootView);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For user name "u1" this gives "VMDIR/u1/", the key under which the list is loaded here
		// and saved after a refresh.
		strInputDir = "VMDIR/" + strUserName + "/";
		// The cached list is shown at once and stays on screen if the refresh below returns an
		// empty string.
		listFiles = SaveInfo.getFileList(activity, strInputDir);

		directoryAdapter = new FileDirectoryAdapter(listFiles, activity);
		lvFileDirectory.setAdapter(directoryAdapter);
		lvFileDirectory.setOnItemClickListener(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Network call kept off the main thread; handler treats an empty result as a
				// failure.
				String strResult = DLUtils.getFilesInfo(activity, "", strUserName);
				// onDestroy sets `handler` to null, so a result that arrives after destroy is
				// dropped. It is read once, as the main thread may clear it meanwhile.
				Handler handlerResult = handler;
				if (handlerResult != null) {
					Message msg = handlerResult.obtainMessage();
					msg.obj = strResult;
					msg.what = 8;
					handlerResult.sendMessage(msg);
				}
			}
		}).start();
		
		// Safe to touch imgHeadPortrait here because onCreateView has already run initView.
		setHeadPortrait();
		
	}
	
	private void initView(View rootView) {
		imgHeadPortrait = (ImageView) rootView.findViewById(R.id.filescreen_id_head_portrait);
		tvUserName = (TextView) rootView.findViewById(R.id.filescreen_id_user_name);
		lvFileDirectory = (ListView) rootView.findViewById(R.id.filescreen_id_file_directory);

		tvUserName.setText(SaveInfo.getStringValue("user_name", activity));
	}

	/**
	 * Shows the cached portrait file if there is one, otherwise asks for a download and shows the
	 * default image until it completes.
	 */
	private void setHeadPortrait() {
		Bitmap bitmapOrg = null;
		
		// Only a logged-in user has a portrait file; otherwise the default image below is used.
		if (Constants.bLogin) {
			try {
				// For user "u1" this is "<files dir>/u1.jpg".
				String strHeadPortraitPath = activity.getFilesDir().getAbsolutePath() + File.separator +
						SaveInfo.getStringValue("user_name", activity) + ".jpg";
				File file = new File(strHeadPortraitPath);
				if (file.exists()) {
					bitmapOrg = BitmapFactory.decodeFile(strHeadPortraitPath);
					imgHeadPortrait.setImageBitmap(DLUtils.toRoundCorner(DLUtils.toAppointSize(bitmapOrg, 95, 100), 3));
				} else {
					// The fetch reports to handlerHeadPortrait, which calls this method again at
					// 100%, so the second pass finds the file; meanwhile bitmapOrg stays null and
					// the default is shown.
					HeadPortrait.getHeadPortrait(activity, handlerHeadPortrait);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("BY", "headportrait.jpg is not exist...");
			}
		}

		// Skipped when the fragment is no longer attached, for example when a late download
		// callback arrives.
		if (bitmapOrg == null && isAdded()) {
			bitmapOrg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.menu_head_portrait_not_login);
			imgHeadPortrait.setImageBitmap(DLUtils.toRoundCorner(DLUtils.toAppointSize(bitmapOrg, 95, 100), 3));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TRAYSELECT = position;
		showFileContent(position);
	}

	private void showFileContent(int position) {
		// Guards out-of-range positions, including showFileContent(0) on an empty list, which then
		// does nothing.
		if (position < listFiles.size()) {
			Map<String, Object> mapFile = listFiles.get(position);
			String strFileType = mapFile.get("filetype").toString();
			String strFatherDir = "";
			String strFirst = "";

			// Types 1 to 4 are the fixed folders built in handler (music 1, videos 2, images 3,
			// docs 4); for user "u1", videos yields "VMDIR/u1/C/Users/u1/Videos/" with marker
			// "first".
			if (strFileType.equals("4") || strFileType.equals("1")
					|| strFileType.equals("2") || strFileType.equals("3")) {
				strFatherDir = mapFile.get("fileinputdir") + "/";
				strFirst = "first";
			} else if (strFileType.equals("0")) {
				strFatherDir = "";
				strFirst = "mydownload";
			} else {
				strFatherDir = mapFile.get("fileinputdir") + "/"
						+ mapFile.get("filename") + "/";
				strFirst = "";
			}

			// Redraws rows after handler refilled listFiles or a click changed TRAYSELECT.
			directoryAdapter.notifyDataSetChanged();
			// If the host does not implement the interface, the click only updates the list.
			if (getActivity() instanceof FileDirClickListenter) {
				((FileDirClickListenter) getActivity()).onFileDirClick(strFatherDir, strFirst);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 8:
				String strFilesInfo = (String) msg.obj;
				if (!strFilesInfo.equals("")) {
					listFiles.clear();
					DLUtils.handlerFilesInfo(listFiles, strFilesInfo, true, activity);
					
					// The fixed entries come after the server entries, so their positions depend
					// on how many rows handlerFilesInfo added; row 0 is the first server entry
					// whenever there is one.
					Map<String, Object> mapFileVideos = new HashMap<String, Object>();
					mapFileVideos.put("filename", getResources().getString(R.string.file_list_screen_videos));
					mapFileVideos.put("fileinputdir", "VMDIR/" + strUserName + "/C/Users/"
							+ strUserName + "/Videos");
					mapFileVideos.put("action", "3");
					mapFileVideos.put("filetype", "2");
					mapFileVideos.put("filesize", "");
					mapFileVideos.put("first", "first");
					listFiles.add(mapFileVideos);

					Map<String, Object> mapImgs = new HashMap<String, Object>();
					mapImgs.put("filename", getResources().getString(R.string.file_list_screen_imgs));
					mapImgs.put("fileinputdir", "VMDIR/" + strUserName
							+ "/C/Users/" + strUserName + "/Pictures");
					mapImgs.put("action", "3");
					mapImgs.put("filetype", "3");
					mapImgs.put("filetime", "");
					mapImgs.put("filesize", "");
					mapImgs.put("first", "first");
					listFiles.add(mapImgs);

					Map<String, Object> mapFileDocs = new HashMap<String, Object>();
					mapFileDocs.put("filename", getResources().getString(R.string.file_list_screen_docs));
					mapFileDocs.put("fileinputdir", "VMDIR/" + strUserName
							+ "/C/Users/" + strUserName + "/Documents");
					mapFileDocs.put("action", "3");
					mapFileDocs.put("filetype", "4");
					mapFileDocs.put("filesize", "");
					mapFileDocs.put("first", "first");
					listFiles.add(mapFileDocs);

					Map<String, Object> mapFileMusics = new HashMap<String, Object>();
					mapFileMusics.put("filename", getResources().getString(R.string.file_list_screen_musics));
					mapFileMusics.put("fileinputdir", "VMDIR/" + strUserName
							+ "/C/Users/" + strUserName + "/Music");
					mapFileMusics.put("action", "3");
					mapFileMusics.put("filetype", "1");
					mapFileMusics.put("filetime", "");
					mapFileMusics.put("filesize", "");
					mapFileMusics.put("first", "first");
					listFiles.add(mapFileMusics);
					
					Map<String, Object> mapDownload = new HashMap<String, Object>();
					mapDownload.put("filename", "我的下载");
					mapDownload.put("fileinputdir", "");
					mapDownload.put("filetype", "0");
					mapDownload.put("first", "mydownload");
					listFiles.add(mapDownload);

					// Persisted so the next opening shows this list before its own fetch
					// completes.
					SaveInfo.saveFileList(listFiles, activity, strInputDir);
				} else {
					// On an empty result the cached list is kept and the toast depends on
					// connectivity: bad network or server busy. Both branches end by opening row
					// 0.
					if (!NetWorkInfo.isNetworkConnected(activity)) {
						DLUtils.showToast(activity, getString(R.string.dlg_error_bad_network));
						showFileContent(0);
						break;
					} else {
						DLUtils.showToast(activity, activity.getResources().getString(R.string.dlg_error_server_busy));
					}
				}
				// Opens the first row so the host shows its content without a click.
				showFileContent(0);
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Progress messages from the portrait download; only completion (arg1 of 100) reloads the
	 * image.
	 */
	private Handler handlerHeadPortrait = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownLoadFileThread.MSG_PROGRESS:
				if (msg.arg1 == 100) {
					setHeadPortrait();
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
		TRAYSELECT = 0;
		// Pending messages are dropped so neither handler touches the views after destroy; nulling
		// handler makes the worker thread skip sending.
		handler.removeMessages(8);
		handlerHeadPortrait.removeMessages(DownLoadFileThread.MSG_PROGRESS);
		handler = null;
	}

	/**
	 * Fragment 和 Activity 之间通信接口
	 */
	public interface FileDirClickListenter {
		/**
		 * Implemented by the host activity; strFatherDir is the directory to open and strFirst is
		 * "first", "mydownload" or empty, as set in showFileContent.
		 */
		public void onFileDirClick(String strFatherDir, String strFirst);
	}
}
