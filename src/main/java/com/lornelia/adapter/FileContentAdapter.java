/*
 * Binds a list of file-entry maps (keys "filename", "fileinputdir", "filesize", "filetype") to
 * rows of a D-pad driven file browser, and turns clicks into folder navigation, streaming playback
 * or background downloads. getView fills each row and attaches focus listeners. When a non-folder
 * row gains focus, these swap in either a play/download strip or a download-only strip. Play and
 * download clicks check connectivity first; on mobile data they go through showMobileDialog, which
 * calls play or downLoadFile only after the user confirms. Both paths get the server URL and the
 * local save folder from transURL. downLoadFile records items in the shared DownloadList singleton
 * and starts DownloadService, while folder clicks go to the hosting Context through
 * onFileContentClickListener.
 */
package com.lornelia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.ToolsActivity;
import com.lornelia.cloudtv.fragment.FileContentFragment;
import com.lornelia.entities.DownloadItem;
import com.lornelia.entities.DownloadList;
import com.lornelia.entities.DownloadService;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class FileContentAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> listFiles;

	/**
	 * Label color for unfocused action buttons, in ARGB form, so the leading 7F (127 of 255) makes
	 * the white about half transparent; strFocusTextColor is opaque white.
	 */
	private String strTextColor="#7Fffffff";
	private String strFocusTextColor="#ffffff";
	/**
	 * Action codes handed to showMobileDialog so its confirm button knows whether to call
	 * downLoadFile or play.
	 */
	final  int ACTION_DOWNLOAD=0;
	final  int ACTION_PLAY=1;
	
	/**
	 * Implemented by the host Context to receive the path of a clicked folder row, built as
	 * directory + "/" + name + "/".
	 */
	public interface onFileContentClickListener {
		public void onFileContentClick(String str);
	}

	/**
	 * The list is kept by reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	public FileContentAdapter(List<Map<String, Object>> listFiles,
			Context context,Handler handler) {
		this.listFiles = listFiles;
		this.context = context;
	}

	@Override
	public int getCount() {

		return listFiles.size();
	}

	@Override
	public Object getItem(int position) {

		return listFiles.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById; getView stores it as the
	 * row view's tag.
	 */
	private class ViewHolder {
		public ImageView imgIcon;
		public TextView tvFileName;
		public TextView tvFileFormat;
		public TextView tvFileSize;

		public TextView tvTwoIconPlay;
		public TextView tvTwoiconDownload;
		public TextView tvOnIconDownload;

		public FrameLayout flytFileFocus;
		public FrameLayout flytFileContent;

		public LinearLayout lnrlytDownloadDelete;
		public RelativeLayout rltlytDownloadOnly;

		public ImageView imgTwoIconPlay;
		public ImageView imgTwoiconDownload;
		public ImageView imgOneIconDownload;

		public RelativeLayout rltlytPlayDownloadDelete;
		public RelativeLayout rltlytProgressBar;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a new row inflates the layout and looks up its children; a recycled convertView
		// reuses its tagged holder, so every value shown below has to be set again on each call or
		// the previous position's value would remain.
		if (convertView == null) {
			Log.d("BY", "FileContentAdapter-->getView-->position = " + position);

			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_file_content, null);
			
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.item_filecontent_id_icon);
			holder.tvFileName = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_file_name);
			holder.tvFileFormat = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_file_format);
			holder.tvFileSize = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_file_size);

			holder.tvTwoIconPlay = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_play_text);
			holder.tvTwoiconDownload = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_download_delete_text);
			holder.tvOnIconDownload = (TextView) convertView
					.findViewById(R.id.item_filecontent_id_download_only_text);

			holder.flytFileFocus = (FrameLayout) convertView
					.findViewById(R.id.item_filecontent_id_file_focus);
			holder.flytFileContent = (FrameLayout) convertView
					.findViewById(R.id.item_filecontent_id_filelayout);

			holder.lnrlytDownloadDelete = (LinearLayout) convertView
					.findViewById(R.id.item_filecontent_id_download_delete_lnrlyt);
			holder.rltlytDownloadOnly = (RelativeLayout) convertView
					.findViewById(R.id.item_filecontent_id_download_only_rltlyt);

			holder.imgTwoIconPlay = (ImageView) convertView
					.findViewById(R.id.item_filecontent_id_play);
			holder.imgTwoiconDownload = (ImageView) convertView
					.findViewById(R.id.item_filecontent_id_download);
			holder.imgOneIconDownload = (ImageView) convertView
					.findViewById(R.id.item_filecontent_id_download_only);
			
			holder.rltlytPlayDownloadDelete = (RelativeLayout) convertView
					.findViewById(R.id.item_filecontent_id_play_download_delete_rltlyt);
			holder.rltlytProgressBar = (RelativeLayout) convertView
					.findViewById(R.id.item_filecontent_id_download_bar);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// "filename" and "filesize" must be present, because toString is called on them.
		final Map<String, Object> mapFile = listFiles.get(position);
		final String strFileName = mapFile.get("filename").toString();
		String strFileFormat = "";
		String strTempName = "";
		// Splits at the last dot: "movie.part1.mp4" gives name "movie.part1" and format "mp4", a
		// name with no dot keeps the full name and an empty format, and ".cfg" gives an empty name
		// with format "cfg".
		int nFormatStart = strFileName.lastIndexOf(".");
		if (nFormatStart < 0) {
			strTempName = strFileName;
			strFileFormat = "";
		} else {
			strFileFormat = strFileName.substring(nFormatStart + 1,
					strFileName.length());
			strTempName = strFileName.substring(0, nFormatStart);
		}

		// init file name
		if (FileContentFragment.strFirst != null && FileContentFragment.strFirst == "first") {
			// At the top level, entries get localized labels instead of their own names. A
			// directory with no "//" that contains "Public" uses the public labels. One that
			// contains "Users" but not "Public" uses the user's own labels. "fileinputdir" must be
			// non-null here.
			String strDir = (String) mapFile.get("fileinputdir");
			if (!strDir.contains("//") && strDir.contains("Public")) {
				/**
				 * directory does not contain '//' and contains "Public"
				 */
				if (strFileName.equals("Videos")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_public_videos));
				} else if (strFileName.equals("Pictures")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_public_imgs));
				} else if (strFileName.equals("Documents")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_public_docs));
				} else {
					// Any name other than Videos, Pictures or Documents in such a directory gets
					// the music label, not its own name.
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_public_musics));
				}
			} else if (!strDir.contains("//") && !strDir.contains("Public")
					&& strDir.contains("Users")) {
				/**
				 * directory does not contain '//' and is a user's own folder
				 */
				if (strFileName.equals("Videos")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_my_videos));
				} else if (strFileName.equals("Pictures")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_my_imgs));
				} else if (strFileName.equals("Documents")) {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_my_docs));
				} else {
					holder.tvFileName
							.setText(context
									.getResources()
									.getString(
											R.string.file_list_screen_my_musics));
				}
			} else {
				/**
				 * other name
				 */
				holder.tvFileName.setText(strTempName);
			}
		} else {
			/**
			 * other name
			 */
			holder.tvFileName.setText(strTempName);
		}

		holder.tvFileFormat.setText(strFileFormat);
		holder.tvFileSize.setText(mapFile.get("filesize").toString());

		// Codes map to icons: 9 folder, 7 music, 11 document, 8 video, 10 zip. Any other code
		// shows no icon.
		final String strFileType = (String) mapFile.get("filetype");

		if (strFileType.equals("9")) {
			holder.imgIcon.setImageResource(R.drawable.file_content_floder);
		} else if (strFileType.equals("7")) {
			holder.imgIcon.setImageResource(R.drawable.file_content_music);
		} else if (strFileType.equals("11")) {
			holder.imgIcon.setImageResource(R.drawable.file_content_document);
		} else if (strFileType.equals("8")) {
			holder.imgIcon.setImageResource(R.drawable.file_content_video);
		} else if (strFileType.equals("10")) {
			holder.imgIcon.setImageResource(R.drawable.file_content_zip);
		} else {
			// Clearing the icon matters because a recycled row may still show the icon of the
			// entry it held before.
			holder.imgIcon.setImageDrawable(null);
		}

		// For a folder row (type "9"), focus only changes the background. For any other row,
		// gaining focus first hides every action strip. It then shows the two-button strip for
		// video files or the single download strip otherwise, and moves focus onto that strip's
		// first button. Losing focus on a non-folder row does nothing here; the button listeners
		// below hide the focus frame when focus leaves them.
		holder.flytFileContent
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus && strFileType.equals("9")) {
							holder.flytFileContent
									.setBackgroundResource(R.drawable.shape_file_content_folder_focus);
						} else if (!hasFocus && strFileType.equals("9")) {
							holder.flytFileContent
									.setBackgroundColor(Color
											.parseColor("#ffffff"));
						} else if (hasFocus && !strFileType.equals("9")) {
							holder.flytFileFocus.setVisibility(View.VISIBLE);
							holder.lnrlytDownloadDelete
									.setVisibility(View.INVISIBLE);
							holder.rltlytDownloadOnly
									.setVisibility(View.INVISIBLE);
							holder.rltlytPlayDownloadDelete.setVisibility(View.INVISIBLE);
							holder.rltlytProgressBar.setVisibility(View.INVISIBLE);
							if (DLUtils.isVideoFile(strFileName)) {
								holder.lnrlytDownloadDelete
										.setVisibility(View.VISIBLE);
										holder.imgTwoIconPlay.requestFocus();
										holder.imgTwoIconPlay.requestFocusFromTouch();
										
							} else {
								holder.rltlytDownloadOnly
										.setVisibility(View.VISIBLE);
										holder.imgOneIconDownload.requestFocus();
										holder.imgOneIconDownload.requestFocusFromTouch();
							}
						}
					}
				});
		// Each action button shows the shared focus frame and brightens its own label while
		// focused, and dims the label and hides the frame when focus leaves.
		holder.imgTwoIconPlay.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					holder.flytFileFocus.setVisibility(View.VISIBLE);
					holder.tvTwoIconPlay.setTextColor(Color
							.parseColor(strFocusTextColor));
				} else {
					holder.tvTwoIconPlay.setTextColor(Color
							.parseColor(strTextColor));
					holder.flytFileFocus.setVisibility(View.INVISIBLE);
				}
			}
		});
		holder.imgTwoiconDownload
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							holder.flytFileFocus
									.setVisibility(View.VISIBLE);
							holder.tvTwoiconDownload.setTextColor(Color
									.parseColor(strFocusTextColor));
						} else {
							holder.flytFileFocus
									.setVisibility(View.INVISIBLE);
							holder.tvTwoiconDownload.setTextColor(Color
									.parseColor(strTextColor));
						}
					}
				});
		holder.imgOneIconDownload
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							holder.flytFileFocus
									.setVisibility(View.VISIBLE);
							holder.tvOnIconDownload.setTextColor(Color
									.parseColor(strFocusTextColor));
						} else {
							holder.flytFileFocus
									.setVisibility(View.INVISIBLE);
							holder.tvOnIconDownload.setTextColor(Color
									.parseColor(strTextColor));
						}
					}
				});

		// Only folder rows react to a click here. For example, directory "Users/a" and name
		// "Videos" pass "Users/a/Videos/" to the host. Other rows act only through their strip
		// buttons.
		holder.flytFileContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (((String) mapFile.get("filetype")).equals("9")) {
					String strFatherDir = mapFile.get("fileinputdir") + "/"
							+ mapFile.get("filename") + "/";
					if (context instanceof FileContentAdapter.onFileContentClickListener) {
						((FileContentAdapter.onFileContentClickListener) context)
								.onFileContentClick(strFatherDir);
					}
				}
			}
		});
		// Offline, a play click is ignored without a toast. On mobile data the user confirms
		// through the dialog first, and on any other network type play runs at once.
		holder.imgTwoIconPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NetWorkInfo.isNetworkConnected(context)) {
					int nNetType = NetWorkInfo.getCurrentNetType(context);
					if (nNetType == ConnectivityManager.TYPE_MOBILE) {
						showMobileDialog(ACTION_PLAY, position, holder, DLUtils.isVideoFile(strFileName));
					} else {
						play(position, DLUtils.isVideoFile(strFileName));
					}
				}
			}
		});

		holder.imgTwoiconDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both download buttons go through downloadBegin, so they share the same network
				// check and mobile-data prompt.
				downloadBegin(position, holder, DLUtils.isVideoFile(strFileName));
			}
		});

		holder.imgOneIconDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				downloadBegin(position, holder, DLUtils.isVideoFile(strFileName));

			}
		});
		return convertView;
	}

	/**
	 * Offline shows an error toast, mobile data asks for confirmation first, and any other
	 * connection type starts the download immediately.
	 */
	private void downloadBegin(int position, ViewHolder holder, boolean bIsVideoFile) {
		if (NetWorkInfo.isNetworkConnected(context)) {
			int nNetType = NetWorkInfo.getCurrentNetType(context);
			if (nNetType == ConnectivityManager.TYPE_MOBILE) {
				showMobileDialog(ACTION_DOWNLOAD,position,holder,bIsVideoFile);
			} else {
				downLoadFile(position,holder,bIsVideoFile);
			}
		} else {
			DLUtils.showToast(context,context.getString(R.string.dlg_error_bad_network));
		}
	}
	
	/**
	 * Reuses the update dialog layout, with button and message texts picked by action. The dialog
	 * cannot be cancelled by back or by an outside touch, so only confirm, cancel or the close
	 * icon end it. Confirm dismisses the dialog before it runs the chosen action.
	 */
	private void showMobileDialog(final int action,final int position,final ViewHolder holder,final boolean bisVideoFile){
		final Dialog dialog=new Dialog(context, R.style.style_dlg_fillet);
		View contentView= LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		final Button btnUpdate=(Button) contentView.findViewById(R.id.dlg_btn_update);
		Button btnCancel=(Button) contentView.findViewById(R.id.dlg_btn_cancel);
		TextView tvTextView=(TextView) contentView.findViewById(R.id.dlg_message);
		ImageView imgClose = (ImageView) contentView.findViewById(R.id.loginscreen_id_close);

		if(action==ACTION_DOWNLOAD){
			btnUpdate.setText(context.getResources().getString(R.string.file_list_screen_download));
			tvTextView.setText(context.getResources().getString(R.string.dlg_network_is_mobile_download));
		}else{
			btnUpdate.setText(context.getResources().getString(R.string.file_list_screen_play));
			tvTextView.setText(context.getResources().getString(R.string.dlg_network_is_mobile_play));
		}
		
		btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(action==ACTION_DOWNLOAD){
					downLoadFile(position,holder,bisVideoFile);

				}else if(action==ACTION_PLAY){
					play(position,bisVideoFile);
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		imgClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false); 
		dialog.setCancelable(false); 
		dialog.show();
	}
	
	private void downLoadFile(int nPosition,ViewHolder holder,boolean bisVideoFile){
		// Connectivity is checked again because this method is also reached from the dialog's
		// confirm button, which can be pressed some time after the first check.
		if(!NetWorkInfo.isNetworkConnected(context)){
			DLUtils.showToast(context,context.getString(R.string.dlg_error_bad_network));
		}else{
			// Without external storage nothing is queued and only a failure toast is shown.
			if (DLUtils.externalMemoryAvailable()) {
				Map<String, Object> mapFile = listFiles
						.get(nPosition);
				String strFileName = (String) mapFile.get("filename");

				String[] strPaths = transURL(mapFile);
				String strFileURL = strPaths[0];
				String strSavePath = strPaths[1];

				SaveInfo.getDownLoadItemList(context);
				int nHasIndex = -1;

				// An existing item matches only when file name, URL and save folder are all equal;
				// the first match is used.
				for (int nIndex = 0; nIndex < DownloadList.getInstance()
						.getListDownloadItems().size(); nIndex++) {
					DownloadItem downloadItemExist = DownloadList
							.getInstance().getListDownloadItems().get(nIndex);
					if (downloadItemExist.getStrFileName().equals(strFileName)
							&& downloadItemExist.getStrDownloadURL().equals(
									strFileURL)
							&& downloadItemExist.getStrSaveFatherPath().equals(
									strSavePath)) {
						nHasIndex = nIndex;
						break;
					}
				}
				// A new item's index is the list size before it is added, which is its position
				// after the add. The same position (size - 1) is passed to saveDownloadItems once
				// the service is started.
				if (nHasIndex == -1) {
					DownloadItem downloadItem = new DownloadItem(strFileName,
							strFileURL, (String) mapFile.get("filetype"),
							strSavePath);
					downloadItem.setnIndex(DownloadList.getInstance()
							.getListDownloadItems().size());
					downloadItem.setnState(DownloadItem.STATE_LOADING);

					DownloadList.getInstance().getListDownloadItems()
							.add(downloadItem);
					Intent intent = new Intent(context, DownloadService.class);
					context.startService(intent);
					SaveInfo.saveDownloadItems(downloadItem,DownloadList
					.getInstance().getListDownloadItems().size() - 1,context);

				} else {
					// An existing item is resumed only when it is paused; in any other state it is
					// left alone, though the "downloading" toast below still shows.
					if (DownloadList.getInstance().getListDownloadItems()
							.get(nHasIndex).getnState() == DownloadItem.STATE_PAUSE) {
						DownloadList.getInstance().getListDownloadItems()
								.get(nHasIndex).setnState(DownloadItem.STATE_LOADING);
						Intent intent = new Intent(context,DownloadService.class);
						context.startService(intent);
					}
				}
				DLUtils.showToast(context,context.getString(R.string.file_list_screen_downloading));
			} else {
				DLUtils.showToast(context,context.getString(R.string.file_list_screen_download_failed));
			}
		}
	}
	
	private String[] transURL(Map<String, Object> mapFile){
		String[] strTransed = new String[2];
		String strFileName = (String) mapFile.get("filename");
		String strFileSaveDir = (String) mapFile.get("fileinputdir");
		String strFileURL = "http://"
				+ SaveInfo.getStringValue("rdp_server", context) + ":"
				+ SaveInfo.getStringValue("web_port", context);
		// Each path segment is encoded separately so slashes stay separators. URLEncoder writes
		// spaces as "+", and replaceAll turns those into %20; a literal plus was already encoded
		// as %2B, so it is not affected.
		String[] strs = strFileSaveDir.split("/");
		for (int i = 0; i < strs.length; i++) {
			strFileURL += "/" + URLEncoder.encode(strs[i]);
		}
		strFileURL += "/" + URLEncoder.encode(strFileName);
		strFileURL = strFileURL.replaceAll("\\+", "%20");
		String strSavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "Download";
		// Empty segments, "." and ".." are dropped, so "../Users//a" becomes "<external
		// storage>/Download/Users/a" and the path stays under the Download folder.
		String[] strSaveDir = strFileSaveDir.split("/");
		for (int j = 0; j < strSaveDir.length; j++) {
			if (strSaveDir[j].equals(".") || strSaveDir[j].equals("..")) {

			} else {
				if (strSaveDir[j].length() > 0) {
					strSavePath += File.separator + strSaveDir[j];
				}
			}
		}
		strTransed[0] = strFileURL;
		strTransed[1] = strSavePath;
		return strTransed;
	}
	
	/**
	 * A version string of "0" for the named player package leads to the install prompt instead of
	 * playback. Otherwise only video files open, through an ACTION_VIEW intent on the stream URL
	 * from transURL; other files do nothing.
	 */
	void play(int position,boolean bIsVideoFile) {
		String version = DLUtils.getVersion(context, "com.mxtech.videoplayer.pro");
		if (version.equals("0")) {
			showInstallDialog();
		} else {
			Map<String, Object> mapFile = listFiles
					.get(position);
			if (bIsVideoFile) {
				String strFileURL = transURL(mapFile)[0];
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(strFileURL));
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Asks the user to install the player. Confirm opens ToolsActivity, and cancel or the close
	 * icon just dismiss. Like the mobile-data dialog, it can only be closed through its own
	 * controls.
	 */
	private void showInstallDialog(){
		final Dialog dialog=new Dialog(context, R.style.style_dlg_fillet);
		View contentView= LayoutInflater.from(context).inflate(R.layout.dlg_update_apk, null);
		Button btnUpdate=(Button) contentView.findViewById(R.id.dlg_btn_update);
		Button btnCancel=(Button) contentView.findViewById(R.id.dlg_btn_cancel);
		TextView tvMsg=(TextView) contentView.findViewById(R.id.dlg_message);
		tvMsg.setText(context.getString(R.string.file_list_screen_install_hint));
		btnUpdate.setText(R.string.dlg_confirm);
		btnCancel.setText(R.string.dlg_cancle);
		ImageView imgClose = (ImageView) contentView.findViewById(R.id.loginscreen_id_close);
		
		btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(context, ToolsActivity.class);
				context.startActivity(mIntent);
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		imgClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Focus starts on the confirm button, so the remote's select key acts on it at once.
		btnUpdate.requestFocus();
		
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false); 
		dialog.setCancelable(false); 
		dialog.show();
	}


}
