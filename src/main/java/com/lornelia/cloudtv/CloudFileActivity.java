/*
 * Hosts the game library screen, with a directory fragment in one pane and a content or download
 * fragment in the other. On creation it starts a login through DLUtils.loginThread, and the result
 * comes back to the handler as message 22. Choosing a directory clears the content back stack and
 * shows either the download list or that directory's contents. Opening a folder from the content
 * list pushes a new content fragment onto the back stack. Back therefore returns to the previous
 * folder before it closes the activity.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lornelia.adapter.FileContentAdapter;
import com.lornelia.cloudtv.fragment.FileContentFragment;
import com.lornelia.cloudtv.fragment.FileDirectoryFragment;
import com.lornelia.cloudtv.fragment.FileDownloadFragment;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.SaveInfo;

/*******************************************************************************
 * 
 * File Name: CloudFileActivity.java
 * Description： 游戏库主activity
 ******************************************************************************/

public class CloudFileActivity extends BaseActivity implements FileDirectoryFragment.FileDirClickListenter, 
FileContentAdapter.onFileContentClickListener {

	/**
	 * This is read when the activity is constructed, and every transaction in this class goes
	 * through it.
	 */
	private FragmentManager fm = getFragmentManager();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 22:
				String strResult = msg.obj.toString();
				// Only a non-empty result that does not contain "CO103" is passed to
				// cloudPkgsSave.
				if (!strResult.equals("") && !strResult.contains("CO103")) {
					DLUtils.cloudPkgsSave(strResult, CloudFileActivity.this);
				}
				break;

			default:
				break;
			}
		};
	};
	
	// 重写onCreate函数
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		
		// When state is restored, the FragmentManager brings back the directory fragment itself,
		// and adding another would duplicate it.
		if (savedInstanceState == null) {
			fm.beginTransaction().replace(R.id.filescreen_id_file_directory, new FileDirectoryFragment(), "filedir").commit();
		}
		DLUtils.loginThread(SaveInfo.getStringValue("user_name", this), 
				SaveInfo.getStringValue("password", this),
				SaveInfo.getStringValue("channel_id", this), 
				handler, CloudFileActivity.this);	
	}
	
	/**
	 * 游戏库目录点击响应
	 */
	public void onFileDirClick(String strFartherDir, String strFirst) {
		FragmentTransaction ft = fm.beginTransaction();
		// The transaction is begun first, but the pops run immediately, so folders opened under a
		// previous directory are gone before the new content is shown.
		while (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
		}
		// A null strFirst falls through to the content branch.
		if (strFirst != null && strFirst.equals("mydownload")) {
			FileDownloadFragment fdf = new FileDownloadFragment();
			ft.replace(R.id.filescreen_id_file_content, fdf, "filedir").commit();		
		} else {
			FileContentFragment fcf = new FileContentFragment();
			Bundle bundle = new Bundle();
			// FileContentFragment reads the folder and category from these argument keys.
			bundle.putString("fatherdir", strFartherDir);
			bundle.putString("first", strFirst);
			fcf.setArguments(bundle);
			ft.replace(R.id.filescreen_id_file_content, fcf, "filedir").commit();
		}
	}

	/**
	 * 游戏库列表点击响应
	 */
	public void onFileContentClick(String strFatherDir) {
		FragmentTransaction ft = fm.beginTransaction();
		FileContentFragment fcf = new FileContentFragment();
		Bundle bundle = new Bundle();
		bundle.putString("fatherdir", strFatherDir);
		// a folder opened in a category is listed as a folder, not as the category again
		bundle.putString("first", "");
		fcf.setArguments(bundle);
		// The back-stack entry is named by the folder path, and each folder opened adds one entry.
		ft.addToBackStack(strFatherDir);
		ft.replace(R.id.filescreen_id_file_content, fcf, "filecontent");
		ft.commit();
	}

	/**
	 * 重写onBackPressed函数
	 */
	public void onBackPressed() {
		// popBackStackImmediate returns false when there is nothing to pop, and only then does the
		// activity finish.
		if (!fm.popBackStackImmediate()) {
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// This drops a login result that is still queued, so it is not handled after destruction.
		handler.removeMessages(22);
		handler = null;
	}
}
