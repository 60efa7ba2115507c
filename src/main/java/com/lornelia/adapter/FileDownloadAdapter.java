/*
 * Feeds a GridView of download entries, building one row per DownloadItem with its name,
 * extension, size, type icon and, for unfinished downloads, a progress bar plus either a
 * two-button layout or, for video files, a three-button layout. Each row's actions are driven by
 * the label text on its buttons: pause, continue, play and open are told apart by comparing that
 * text with string resources, and a click flips the label to the next state. The constructor gives
 * every item the shared Handler and its row index, and updateProgress takes such an index and
 * refreshes the matching on-screen child in place instead of rebinding the whole grid. Deletes and
 * resumes act on the shared DownloadList singleton, SaveInfo persistence and DownloadService, and
 * a delete is reported to the handler as message 11.
 */
package com.lornelia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.entities.DownloadItem;
import com.lornelia.entities.DownloadList;
import com.lornelia.entities.DownloadService;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.io.File;
import java.util.List;

public class FileDownloadAdapter extends BaseAdapter {
	/**
	 * Items shown, in row order; the constructor numbers them by position, so this order must
	 * match the indexes later passed to updateProgress.
	 */
	List<DownloadItem> listItems;
	Context context;
	/**
	 * Colors use Color.parseColor's #AARRGGBB form: unfocused action labels get white at alpha
	 * 0x7F, about half opacity, and focused labels get the opaque white below.
	 */
	private String strTextColor = "#7Fffffff";
	private String strFocusTextColor = "#ffffff";
	/**
	 * Given to every item in the constructor and also used here to post message 11 after a delete;
	 * when it is null the delete simply goes unreported.
	 */
	Handler handler;
	/**
	 * Needed only by updateProgress, to map an item index to the child view currently showing it.
	 */
	GridView mGridView;
	
	public FileDownloadAdapter(List<DownloadItem> listdata,
			Handler handler,GridView mGridView,Context c) {
		this.listItems = listdata;
		context = c;
		this.handler = handler;
		this.mGridView = mGridView;
		// Every item gets the same handler and its position at construction time; the indexes are
		// only rewritten by building a new adapter.
		for(int i = 0; i < listdata.size(); i++){
			listdata.get(i).setHandler(handler);
			// progress messages name the item's row; rows move up after a delete
			listdata.get(i).setnIndex(i);
		}
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an item's id changes when a row above it is
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Views are inflated once per recycled row, and the lookups are cached in a ViewHolder
		// stored as the view's tag, which updateProgress reads back as well.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_file_content,null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.item_filecontent_id_icon);
			holder.tvFileName = (TextView)convertView.findViewById(R.id.item_filecontent_id_file_name);
			holder.tvFileFormat = (TextView)convertView.findViewById(R.id.item_filecontent_id_file_format);
			holder.tvFileSize = (TextView)convertView.findViewById(R.id.item_filecontent_id_file_size);
			holder.tvTwoIconPlay = (TextView)convertView.findViewById(R.id.item_filecontent_id_play_text);
			holder.tvTwoiconDownload = (TextView)convertView.findViewById(R.id.item_filecontent_id_download_delete_text);
			holder.flytFileFocus = (FrameLayout)convertView.findViewById(R.id.item_filecontent_id_file_focus);
			
			holder.flytFileContent = (FrameLayout)convertView.findViewById(R.id.item_filecontent_id_filelayout);
			holder.lnrlytDownloadDelete = (LinearLayout)convertView.findViewById(R.id.item_filecontent_id_download_delete_lnrlyt);
			holder.rltlytDownloadOnly = (RelativeLayout)convertView.findViewById(R.id.item_filecontent_id_download_only_rltlyt);
			holder.imgTwoIconPlay = (ImageView)convertView.findViewById(R.id.item_filecontent_id_play);
			holder.imgTwoiconDownload = (ImageView)convertView.findViewById(R.id.item_filecontent_id_download);
			holder.rltlytPlayDownloadDelete = (RelativeLayout)convertView.findViewById(R.id.item_filecontent_id_play_download_delete_rltlyt);
			holder.rltlytProgressBar = (RelativeLayout)convertView.findViewById(R.id.item_filecontent_id_download_bar);
			holder.imgThreeIconPlay = (ImageView)convertView.findViewById(R.id.item_filecontent_id_threeicon_play);
			holder.imgThreeIconPause = (ImageView)convertView.findViewById(R.id.item_filecontent_id_threeicon_pause);
			holder.imgThreeIconDelete = (ImageView)convertView.findViewById(R.id.item_filecontent_id_threeicon_delete);
			holder.tvThreeIconPlay = (TextView)convertView.findViewById(R.id.item_filecontent_id_threeicon_play_text);
			holder.tvThreeIconPause = (TextView)convertView.findViewById(R.id.item_filecontent_id_threeicon_pause_text);
			holder.tvThreeIconDelete = (TextView)convertView.findViewById(R.id.item_filecontent_id_threeicon_delete_text);
			holder.tvProgressText = (TextView)convertView.findViewById(R.id.item_filecontent_id_download_percent);
			holder.progressDownload = (ProgressBar)convertView.findViewById(R.id.item_filecontent_id_progress_bar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//adjust the state of the object
		final DownloadItem downloadItem = listItems.get(position);
		final int nState = downloadItem.getnState();		
		final String strFileName = downloadItem.getStrFileName();
		Log.d("BY", "downloadItem-->strFileName = " + strFileName +  ", STATE = " + downloadItem.getnState()
				+ ", PROGRESS = " + downloadItem.getnProgress());
		
		// The extension is whatever follows the last dot: "movie.part1.mkv" gives name
		// "movie.part1" and format "mkv", "notes." gives name "notes" and an empty format, and a
		// name without a dot keeps the whole name with an empty format.
		int nIndex = strFileName.lastIndexOf(".");
		String strTempName,strFileFormat;
		if(nIndex < 0){
			strFileFormat = "";
			strTempName = strFileName;
		}else{
			strFileFormat = strFileName.substring(nIndex + 1, strFileName.length());
			strTempName = strFileName.substring(0, nIndex);
		}
		
		holder.tvFileName.setText(strTempName);
		holder.tvFileFormat.setText(strFileFormat);
		// The size label is the item's byte count formatted by DLUtils.getFileSize.
		holder.tvFileSize.setText(DLUtils.getFileSize(downloadItem.getlFileSize()));
		String strFileType = downloadItem.getStrFileType();
		
		// The type code only picks the icon; any code other than these four clears the image, so a
		// recycled row never keeps the previous item's icon.
		if(strFileType.equals("7")){
			holder.imgIcon.setImageResource(R.drawable.file_content_music);
		}else if(strFileType.equals("11")){
			holder.imgIcon.setImageResource(R.drawable.file_content_document);
		}else if(strFileType.equals("8")){
			holder.imgIcon.setImageResource(R.drawable.file_content_video);
		}else if(strFileType.equals("10")){
			holder.imgIcon.setImageResource(R.drawable.file_content_zip);
		}else{
			holder.imgIcon.setImageDrawable(null);
		}
		
		// Video is decided from the file name, not the type code, and selects the three-button
		// layout with its separate play button instead of the two-button one.
		final boolean bIsVideo = DLUtils.isVideoFile(strFileName);
		
		// A progress of 100 counts as finished even when the state was not updated, and the state
		// is rewritten so the focus and click handlers below see COMPLETE; finished rows only hide
		// the focus frame here, and their play or open and delete buttons are set up when the row
		// gains focus.
		if(nState == DownloadItem.STATE_COMPLETE || downloadItem.getnProgress() == 100){
			downloadItem.setnState(DownloadItem.STATE_COMPLETE);
			holder.flytFileFocus.setVisibility(View.INVISIBLE);
		}else{
			// Unfinished rows keep the focus frame shown and first hide all three action groups,
			// then reveal exactly one of them for LOADING or PAUSE; any other state leaves all
			// three hidden.
			holder.flytFileFocus.setVisibility(View.VISIBLE);
			holder.lnrlytDownloadDelete.setVisibility(View.INVISIBLE);
			holder.rltlytDownloadOnly.setVisibility(View.INVISIBLE);
			holder.rltlytPlayDownloadDelete.setVisibility(View.INVISIBLE);
			
			// While loading, the first action reads pause; that label text is exactly what the
			// click handlers test later.
			if(downloadItem.getnState() == DownloadItem.STATE_LOADING){
				if(bIsVideo){
					holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
					holder.rltlytProgressBar.setVisibility(View.VISIBLE);
					
					holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_pause);
					holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_pause);
					setProgress(downloadItem,holder);
					holder.tvThreeIconDelete.setText(R.string.file_list_screen_action_delete);
				}else{
					holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);	
					holder.rltlytProgressBar.setVisibility(View.VISIBLE);
					
					holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_pause);
					holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_pause);
					holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
					holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
				}			
				setProgress(downloadItem,holder);
				
			}else if(downloadItem.getnState() == DownloadItem.STATE_PAUSE){	
				if(bIsVideo){
					holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
					holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_continue);
					holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_continue);
					holder.tvThreeIconDelete.setText(R.string.file_list_screen_action_delete);
				}else{
					holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
					holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_continue);
					holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_continue);
					holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
					holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
				}
				holder.rltlytProgressBar.setVisibility(View.VISIBLE);
				setProgress(downloadItem,holder);			
			}
		}	
		
		// When the row gains focus, its actions are rebuilt from the item's current state and
		// focus is passed straight on to the first action button; requestFocusFromTouch is called
		// too so the hand-off also happens in touch mode.
		holder.flytFileContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					holder.flytFileFocus.setVisibility(View.VISIBLE);
					holder.lnrlytDownloadDelete.setVisibility(View.INVISIBLE);
					holder.rltlytDownloadOnly.setVisibility(View.INVISIBLE);
					holder.rltlytPlayDownloadDelete.setVisibility(View.INVISIBLE);
					
					if(downloadItem.getnState() == DownloadItem.STATE_LOADING){
						if(bIsVideo){
							holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
							holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_pause);
							holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_pause);
							holder.tvThreeIconDelete.setText(R.string.file_list_screen_action_delete);
							
							holder.imgThreeIconPlay.requestFocus();
							holder.imgThreeIconPlay.requestFocusFromTouch();
						}else{
							holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);					
							holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_pause);
							holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_pause);
							holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
							holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
							
							holder.imgTwoIconPlay.requestFocus();
							holder.imgTwoIconPlay.requestFocusFromTouch();
						}
						holder.rltlytProgressBar.setVisibility(View.VISIBLE);
						setProgress(downloadItem,holder);
						
					}else if(downloadItem.getnState() == DownloadItem.STATE_PAUSE){
						if(bIsVideo){
							holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
							holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_continue);
							holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_continue);
							holder.tvThreeIconDelete.setText(R.string.file_list_screen_action_delete);
							
							holder.imgThreeIconPlay.requestFocus();
							holder.imgThreeIconPlay.requestFocusFromTouch();
						}else{
							holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
							holder.rltlytProgressBar.setVisibility(View.VISIBLE);
							holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_continue);
							holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_continue);
							holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
							holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
							
							holder.imgTwoIconPlay.requestFocus();
							holder.imgTwoIconPlay.requestFocusFromTouch();
						}
						setProgress(downloadItem,holder);
					}else if(downloadItem.getnState() == DownloadItem.STATE_COMPLETE){
						holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
						holder.rltlytProgressBar.setVisibility(View.INVISIBLE);
						holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_content_play);
						if(bIsVideo){
							holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_play);
						}else{
							holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_open);
						}
						holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
						holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
						
						holder.imgTwoIconPlay.requestFocus();
						holder.imgTwoIconPlay.requestFocusFromTouch();
					}
				}
			}
		});
		
		// A click on the row body itself only logs; the real actions live on the buttons.
		holder.flytFileContent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d("BY", "FileDownloadAdapter--->filecontent  onclick...");
			}			
		});
		
		// The two-button listeners infer the row's state from the first button's label: pause or
		// continue means a download in progress, anything else means a finished file.
		holder.imgTwoIconPlay.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String strAction = holder.tvTwoIconPlay.getText().toString();
				if(hasFocus){
					if(strAction.equals(context.getString(R.string.file_list_screen_action_download_pause)) 
							|| strAction.equals(context.getString(R.string.file_list_screen_action_download_continue))){
						holder.flytFileFocus.setVisibility(View.VISIBLE);
						holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
						holder.rltlytProgressBar.setVisibility(View.VISIBLE);
						setProgress(downloadItem, holder);
					}else{
						holder.flytFileFocus.setVisibility(View.VISIBLE);
					}
					holder.tvTwoIconPlay.setTextColor(Color.parseColor(strFocusTextColor));					
				}else{
					// When focus leaves for the other button of the same row, that button's gain
					// handler shows the frame again; a finished row otherwise hides the frame
					// until it is focused again.
					if(strAction.equals(context.getString(R.string.file_list_screen_action_download_pause)) 
							|| strAction.equals(context.getString(R.string.file_list_screen_action_download_continue))){
						DownloadFocusChanged(downloadItem,holder);
					}else{
						holder.flytFileFocus.setVisibility(View.INVISIBLE);
					}
					holder.tvTwoIconPlay.setTextColor(Color.parseColor(strTextColor));
				}
			}		
		});
		
		// Reads tvTwoIconPlay rather than its own label, because the delete label never changes
		// and only the first button's text tells the state.
		holder.imgTwoiconDownload.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String strAction = holder.tvTwoIconPlay.getText().toString();
				if(hasFocus){
					if(strAction.equals(context.getString(R.string.file_list_screen_action_download_pause)) 
							|| strAction.equals(context.getString(R.string.file_list_screen_action_download_continue))){
						holder.flytFileFocus.setVisibility(View.VISIBLE);
						holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
						holder.rltlytProgressBar.setVisibility(View.VISIBLE);
						setProgress(downloadItem, holder);
					}else{
						holder.flytFileFocus.setVisibility(View.VISIBLE);
					}
					holder.tvTwoiconDownload.setTextColor(Color.parseColor(strFocusTextColor));					
				}else{
					if(strAction.equals(context.getString(R.string.file_list_screen_action_download_pause)) 
							|| strAction.equals(context.getString(R.string.file_list_screen_action_download_continue))){
						DownloadFocusChanged(downloadItem,holder);
					}else{
						holder.flytFileFocus.setVisibility(View.INVISIBLE);
					}
					holder.tvTwoiconDownload.setTextColor(Color.parseColor(strTextColor));
				}
			}		
		});
		
		// The three-button group is shown only for unfinished video downloads, so these listeners
		// keep the bar and progress shown on focus gain without checking any label.
		holder.imgThreeIconPlay.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					holder.flytFileFocus.setVisibility(View.VISIBLE);
					holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
					holder.rltlytProgressBar.setVisibility(View.VISIBLE);
					setProgress(downloadItem, holder);
					holder.tvThreeIconPlay.setTextColor(Color.parseColor(strFocusTextColor));					
				}else{
					DownloadFocusChanged(downloadItem,holder);
					holder.tvThreeIconPlay.setTextColor(Color.parseColor(strTextColor));
				}
			}		
		});
		
		
		holder.imgThreeIconPause.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					holder.flytFileFocus.setVisibility(View.VISIBLE);
					holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
					holder.rltlytProgressBar.setVisibility(View.VISIBLE);
					setProgress(downloadItem, holder);
					holder.tvThreeIconPause.setTextColor(Color.parseColor(strFocusTextColor));					
				}else{
					DownloadFocusChanged(downloadItem,holder);
					holder.tvThreeIconPause.setTextColor(Color.parseColor(strTextColor));
				}
			}		
		});
		
		holder.imgThreeIconDelete.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					holder.flytFileFocus.setVisibility(View.VISIBLE);
					holder.rltlytPlayDownloadDelete.setVisibility(View.VISIBLE);
					holder.rltlytProgressBar.setVisibility(View.VISIBLE);
					setProgress(downloadItem, holder);
					holder.tvThreeIconDelete.setTextColor(Color.parseColor(strFocusTextColor));					
				}else{
					DownloadFocusChanged(downloadItem,holder);
					holder.tvThreeIconDelete.setTextColor(Color.parseColor(strTextColor));
				}
			}		
		});
		
		// Dispatches on the current label, compared against the localized resource strings, so the
		// labels must always be set from these same resources for a click to match.
		holder.imgTwoIconPlay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String str = holder.tvTwoIconPlay.getText().toString();
				if(str.equals(context.getString(R.string.file_list_screen_action_play))){
					String strTemp = downloadItem.getStrSaveFatherPath() + "/"
							+ downloadItem.getStrFileName();
					// Play hands the saved file to any activity accepting ACTION_VIEW with the
					// fixed type video/mpeg, whatever the file's real format; startActivity throws
					// ActivityNotFoundException when no activity accepts it.
					Intent it = new Intent(Intent.ACTION_VIEW);
					String type = "video/mpeg";
					Uri uri = Uri.fromFile(new File(strTemp));
					it.setDataAndType(uri, type);
					context.startActivity(it);
				}else if(str.equals(context.getString(R.string.file_list_screen_action_open))){
					String strPath = downloadItem.getStrSaveFatherPath() + File.separator
							+ downloadItem.getStrFileName();
					File ff = new File(strPath);
					DLUtils.openFile(context,ff);
				}else if(str.equals(context.getString(R.string.file_list_screen_action_download_pause))){
					// Pause only stops the item and flips the label; layout and bar stay as they
					// are, so the next click on this button reads continue.
					downloadItem.pause();
					holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_continue);
					holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_continue);
				}else if(str.equals(context.getString(R.string.file_list_screen_action_download_continue))){
					// Resuming needs a network: with none a toast is shown, on mobile data a
					// confirmation dialog comes first, and any other connection resumes at once.
					if (NetWorkInfo.isNetworkConnected(context)) {
						if (NetWorkInfo.getCurrentNetType(context) == ConnectivityManager.TYPE_MOBILE) {
							showMobContinueDialog(downloadItem,holder, bIsVideo,context);
						}else{
							continueDownload(downloadItem,holder, bIsVideo);
						}
					}else{
						DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
					}				
				}
			}		
		});
		
		// Delete removes the file from disk if present, drops the item from the shared
		// DownloadList, persists that list, clears the worker's running flag, forgets the thread,
		// then notifies; the item is removed from the shared list rather than from listItems, and
		// redrawing the grid is left to whoever handles message 11.
		holder.imgTwoiconDownload.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strPath = downloadItem.getStrSaveFatherPath() + File.separator
						+ downloadItem.getStrFileName();
				File f = new File(strPath);
				if(f.exists())	f.delete();
				DownloadList.getInstance().getListDownloadItems().remove(downloadItem);
				SaveInfo.saveDownloadList(DownloadList.getInstance()
						.getListDownloadItems(), context);
				// Only a flag is cleared here; nothing in this method waits for the thread before
				// its reference is dropped.
				if(downloadItem.getDownLoadFileThread() != null){
					downloadItem.getDownLoadFileThread().setbIsRunning(false);
				}
				downloadItem.setDownLoadFileThread(null);
				if(handler != null){
					Message message = handler.obtainMessage();
					message.what = 11;
					handler.sendMessage(message);
				}
			}		
		});
		
		// Same play or open dispatch as the two-button play action, read from the three-button
		// play label.
		holder.imgThreeIconPlay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String str = holder.tvThreeIconPlay.getText().toString();
				if(str.equals(context.getString(R.string.file_list_screen_action_play))){
					String strTemp = downloadItem.getStrSaveFatherPath() + "/"
							+ downloadItem.getStrFileName();
					Intent it = new Intent(Intent.ACTION_VIEW);
					String type = "video/mpeg";
					Uri uri = Uri.fromFile(new File(strTemp));
					it.setDataAndType(uri, type);
					context.startActivity(it);
				}else if(str.equals(context.getString(R.string.file_list_screen_action_open))){
					String strPath = downloadItem.getStrSaveFatherPath() + File.separator
							+ downloadItem.getStrFileName();
					File ff = new File(strPath);
					DLUtils.openFile(context, ff);
				}
			}		
		});
		
		// Mirrors the two-button pause and continue path for video rows, testing for a missing
		// network first.
		holder.imgThreeIconPause.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String str = holder.tvThreeIconPause.getText().toString();
				if(str.equals(context.getString(R.string.file_list_screen_action_download_pause))){
					downloadItem.pause();
					holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_continue);
					holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_continue);
				}else if(str.equals(context.getString(R.string.file_list_screen_action_download_continue))){
					if (!NetWorkInfo.isNetworkConnected(context)) {
						DLUtils.showToast(context, context.getString(R.string.dlg_error_bad_network));
					}else if (NetWorkInfo.getCurrentNetType(context) == ConnectivityManager.TYPE_MOBILE) {
						showMobContinueDialog(downloadItem,holder, bIsVideo,context);
					}else{
						continueDownload(downloadItem,holder, bIsVideo);
					}				
				}
			}		
		});
		
		// Same delete sequence as the two-button delete action.
		holder.imgThreeIconDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strPath = downloadItem.getStrSaveFatherPath() + File.separator
						+ downloadItem.getStrFileName();
				File f = new File(strPath);
				if(f.exists())	f.delete();
				DownloadList.getInstance().getListDownloadItems().remove(downloadItem);
				SaveInfo.saveDownloadList(DownloadList.getInstance()
						.getListDownloadItems(), context);
				if(downloadItem.getDownLoadFileThread() != null){
					downloadItem.getDownLoadFileThread().setbIsRunning(false);
				}
					
				downloadItem.setDownLoadFileThread(null);
				if(handler != null){
					Message message = handler.obtainMessage();
					message.what = 11;
					handler.sendMessage(message);
				}
			}		
		});
		
		return convertView;
	}

	/**
	 * Caches one row's views so findViewById runs only when a row is inflated; the two-button
	 * group, the three-button group and the progress area are switched on and off independently
	 * through these fields.
	 */
	private class ViewHolder {
		ImageView imgIcon;
		TextView tvFileName,tvFileFormat,tvFileSize;		
		TextView tvTwoIconPlay,tvTwoiconDownload;
		FrameLayout flytFileFocus,flytFileContent;
		LinearLayout lnrlytDownloadDelete;
		RelativeLayout rltlytDownloadOnly,rltlytPlayDownloadDelete,rltlytProgressBar;
		ImageView imgTwoIconPlay,imgTwoiconDownload,imgThreeIconPlay,imgThreeIconPause,imgThreeIconDelete;
		TextView tvThreeIconPlay,tvThreeIconPause,tvThreeIconDelete,tvProgressText;
		ProgressBar progressDownload;		
	}	
	
	/**
	 * Asks before resuming over mobile data; the caller's holder and video flag are captured so
	 * the confirm button can finish the same resume that a non-mobile connection does directly.
	 */
	private void showMobContinueDialog(final DownloadItem downloadItem,
			final ViewHolder holder, final boolean bIsVideo, final Context context) {
		final Dialog dialogUpgrade = new Dialog(context,
				R.style.style_dlg_fillet);
		View viewUpgrade = LayoutInflater.from(context).inflate(
				R.layout.dlg_update_apk, null);
		Button btnUpgrade = (Button) viewUpgrade.findViewById(R.id.dlg_btn_update);
		Button btnClose = (Button) viewUpgrade.findViewById(R.id.dlg_btn_cancel);
		TextView txtMessage = (TextView) viewUpgrade
				.findViewById(R.id.dlg_message);
		ImageView imgClose = (ImageView)viewUpgrade.findViewById(R.id.loginscreen_id_close);
		// Reuses the upgrade dialog layout, swapping only the confirm button text and the message
		// for the mobile-data warning.
		btnUpgrade.setText(context.getResources().getString(R.string.file_list_screen_download));
		txtMessage.setText(context.getResources().getString(R.string.dlg_network_is_mobile_download));
		btnUpgrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUpgrade.dismiss();
				continueDownload(downloadItem,holder, bIsVideo);
			}
		});
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUpgrade.dismiss();
			}
		});
		imgClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUpgrade.dismiss();
			}
		});		
		dialogUpgrade.setContentView(viewUpgrade);
		// Back and outside touches are both disabled, so the dialog closes only through the
		// download button, the cancel button or the close image.
		dialogUpgrade.setCanceledOnTouchOutside(false);
		dialogUpgrade.setCancelable(false);
		dialogUpgrade.show();
	}
	
	/**
	 * Restarts an item by marking it LOADING and discarding any previous worker before starting
	 * DownloadService, then flips the row's label to pause.
	 */
	private void continueDownload(DownloadItem downloadItem,ViewHolder holder, boolean bIsVideo) {
		downloadItem.setnState(DownloadItem.STATE_LOADING);
		if(downloadItem.getDownLoadFileThread() != null){
			downloadItem.getDownLoadFileThread().setbIsRunning(false);
		}	
		downloadItem.setDownLoadFileThread(null);
		// The intent carries no extras; the only per-item changes made before the service starts
		// are the LOADING state and the cleared thread set just above.
		Intent it = new Intent(context,DownloadService.class);
		context.startService(it);
		
		// The label flips to pause at once, before any progress arrives, on whichever layout this
		// row uses.
		if(bIsVideo){
			holder.imgThreeIconPause.setImageResource(R.drawable.selector_file_download_pause);
			holder.tvThreeIconPause.setText(R.string.file_list_screen_action_download_pause);
		}else{
			holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_download_pause);
			holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_download_pause);
		}
	}
	
	/**
	 * Refreshes one row in place from its item's current progress and switches it to the finished
	 * look once progress reaches 100.
	 */
	public void updateProgress(int itemIndex) {
		int firstVisible = mGridView.getFirstVisiblePosition();
		Log.d("BY", "itemIndex = " + itemIndex + ", size = " 
	+ DownloadList.getInstance().getListDownloadItems().size());
		// The index is checked against the shared DownloadList size before listItems is read, so
		// an index past that list's end is ignored.
		if(itemIndex <= (DownloadList.getInstance().getListDownloadItems().size() - 1)){
            
			DownloadItem itemTemp = listItems.get(itemIndex);
			int progress = itemTemp.getnProgress();
	        // GridView keeps children only for visible rows, so the child index is the item index
	        // minus the first visible position: item 8 with row 6 at the top is child 2, and a
	        // negative result means the row is above the top and is skipped.
	        if (itemIndex - firstVisible >= 0) {             
	            View view = mGridView.getChildAt(itemIndex - firstVisible);
	            // the item may be scrolled out of the visible area
	            if (view == null)
	            	return;
	            ViewHolder holder = (ViewHolder) view.getTag();	  
	            // Only a loading item gets its bar and size text refreshed here.
	            if(itemTemp.getnState() == DownloadItem.STATE_LOADING)
	            	setProgress(itemTemp,holder);
	            
	            // At 100 the row switches to its finished look: the three-button group and bar are
	            // hidden, the two-button group shows play or open plus delete, and the state is
	            // set to COMPLETE to match what getView does.
	            if(progress == 100){
	            	itemTemp.setnState(DownloadItem.STATE_COMPLETE);
	            	holder.rltlytPlayDownloadDelete.setVisibility(View.INVISIBLE);
					holder.lnrlytDownloadDelete.setVisibility(View.VISIBLE);
					holder.rltlytProgressBar.setVisibility(View.INVISIBLE);
					holder.imgTwoIconPlay.setImageResource(R.drawable.selector_file_content_play);
					
					if(DLUtils.isVideoFile(itemTemp.getStrFileName())){
						holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_play);
					}else{
						holder.tvTwoIconPlay.setText(R.string.file_list_screen_action_open);
					}					
					holder.imgTwoiconDownload.setImageResource(R.drawable.selector_file_content_delete);
					holder.tvTwoiconDownload.setText(R.string.file_list_screen_action_delete);
	            }
	      }
	        
		}
	}
	
	/**
	 * Shows downloaded and total size as "done/total" through DLUtils.getFileSize. The bar uses
	 * byte counts as both progress and max, both divided alike where the size passes an int.
	 */
	private void setProgress(DownloadItem downloadItem, ViewHolder holder){
		holder.tvProgressText.setText(DLUtils.getFileSize(downloadItem.getlDownloadSize())
				+ "/" + DLUtils.getFileSize(downloadItem.getlFileSize()));
		// For a 5,000,000,000-byte file, 5,000,000,000 / 2,147,483,647 is 2, so the scale is 3,
		// max becomes 1,666,666,666 and 2,500,000,000 downloaded bytes give 833,333,333, half the
		// bar; any size below Integer.MAX_VALUE, including 0, gets a scale of 1.
		long lScale = downloadItem.getlFileSize() / Integer.MAX_VALUE + 1;
		holder.progressDownload.setMax((int)(downloadItem.getlFileSize() / lScale));
		holder.progressDownload.setProgress((int)(downloadItem.getlDownloadSize() / lScale));
	}
	
	/**
	 * Runs when an action button loses focus: only finished rows drop the focus frame, unfinished
	 * ones keep it visible.
	 */
	void DownloadFocusChanged(DownloadItem downloadItem,ViewHolder holder){
		if(downloadItem.getnState() == DownloadItem.STATE_COMPLETE){
			holder.flytFileFocus.setVisibility(View.INVISIBLE);
		}else{
			holder.flytFileFocus.setVisibility(View.VISIBLE);
		}	
	}
}
