/*
 * Shows a list of installable apps, starting from the saved list and then merging a server reply
 * fetched on a background thread. That thread and the UI thread share listApps. The thread posts
 * message 28 to handler, which adds or removes row views until their count matches the list and
 * then fills each row through setAppView. setAppView stores each row's progress bar, progress text
 * and button in its entry map, so appDownloadHandler can update them by list position when
 * DownLoadAPKFileThread reports progress or failure. A package broadcast receiver refills every
 * row whenever a package is added, removed or replaced, which keeps the install state current.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadAPKFileThread;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.Log;
import com.lornelia.utils.SaveApp;
import com.lornelia.utils.SaveInfo;
import com.lornelia.utils.StringToImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolsActivity extends BaseActivity {
	private LinearLayout gralleryApps;
	/**
	 * Each entry holds the server's string fields (id, name, info, package, apppath, appver,
	 * icodata, ctime, appsize, versionName) and a downloadstate. After setAppView it also holds
	 * that row's progressbar, tvprogress and button views. Entry index equals row index in
	 * gralleryApps.
	 */
	private List<Map<String, Object>> listApps;
	/**
	 * Static, so download threads outlive this activity instance; setAppView scans it to reattach
	 * an unfinished download to a newly filled row with the same package.
	 */
	public static List<DownLoadAPKFileThread> listDownLoadApp = new ArrayList<DownLoadAPKFileThread>();
	private IntentFilter mIntentFilter;
	/**
	 * IDs the server reported offline in this activity's fetch; stays null unless the reply's
	 * offline array is non-empty.
	 */
	private List<String> offlineAppIDs;

	private BroadcastReceiver appsChangedReceriver = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			// Returns early for any other action, although the filter registered in onCreate only
			// lists these three.
			if ((!"android.intent.action.PACKAGE_ADDED".equals(action))
					&& (!"android.intent.action.PACKAGE_REMOVED".equals(action))
					&& (!"android.intent.action.PACKAGE_REPLACED".equals(action)))
				return;
			
			if (listApps != null) {
				synchronized (listApps) {// rows the list thread adds are made by its own message 28
					// Bounded by both sizes because the list and the row count can differ between
					// a list-thread change and the next message 28.
					for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); ++i) {
						View view = gralleryApps.getChildAt(i);
						setAppView(ToolsActivity.this, i, view);
					}
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_list);

		gralleryApps = (LinearLayout) findViewById(R.id.menuscreen_id_gallery_apps);

		// The key joins "first" with this app's installed version code, for example "first12", so
		// the block runs once per installed version and resets the saved app count to 0 on that
		// first launch.
		String strVersionCode = "first" + DLUtils.getVersionCode(this, "com.lornelia.cloudtv");
		if(SaveInfo.getStringValue(strVersionCode, this).equals("")){
			SaveInfo.saveStringInfo(strVersionCode, strVersionCode,this);
			SaveApp.saveAppCount(0,this);
		}
		// Collections.synchronizedList locks on the returned list itself, so the synchronized
		// (listApps) blocks in this class share one lock with each single list call.
		listApps = Collections.synchronizedList(SaveApp.getAppList(this));// the list thread changes it
		if (handler != null) {
			handler.sendEmptyMessage(28);// 先显示已保存的APP列表
		}
		
		initAppsList(); // 获取APP列表
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addDataScheme("package");
		mIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		mIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		mIntentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		// The "package" data scheme is needed because package broadcasts carry a package URI, and
		// a filter without that scheme would not match them. The receiver is unregistered in
		// onDestroy.
		registerReceiver(appsChangedReceriver, mIntentFilter);
		
		initView();
		tvTittle.setText(getString(R.string.plug_ins_app));
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(appsChangedReceriver);
	}

	/**
	 * All parsing and list changes happen on this new thread; the screen learns of them only
	 * through message 28.
	 */
	private void initAppsList() {
		new Thread(new Runnable() {
			public void run() {
				// 拼接已有的APP清单
				String strOldApp = ""; //ID@Ctime#ID@Ctime
				// For entries with id 5 and ctime t1, then id 7 and ctime t2, this builds
				// "5@t1#7@t2". An empty list gives "".
				for (int i = 0; i < listApps.size(); i++) {
					strOldApp += listApps.get(i).get("id") + "@"
							+ listApps.get(i).get("ctime");
					if (i != listApps.size() - 1) {
						strOldApp += "#";
					}
				}
				Log.d("BY", "oldApp = " + strOldApp);

				// The reply must be a JSON object whose "offline" and "refresh" keys hold JSON
				// array text. A missing key or bad JSON throws JSONException, which is caught
				// below, so later steps are skipped and no message 28 is sent.
				String strApps = DLUtils.getAPPs(strOldApp);

				Log.d("BY", "APPS = " + strApps);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(strApps);

					JSONArray offlineArray = new JSONArray(
							jsonObject.getString("offline"));
					Log.d("BY", "offlineArray = " + offlineArray);
					if (offlineArray.length() > 0) {
						offlineAppIDs = new ArrayList<String>();
						for (int i = 0; i < offlineArray.length(); i++) {
							JSONObject jObject = offlineArray.getJSONObject(i);
							Log.d("BY", "offline app ctime:"
									+ jObject.getString("ctime") + ","
									+ jObject.getString("package") + ",id:"
									+ jObject.getString("id") + ",apppth:"
									+ jObject.getString("apppath") + ",appsize:"
									+ jObject.getString("appsize")
									+ ",versionName:"
									+ jObject.getString("versionName")
									+ ",appver:" + jObject.getString("appver"));
							String strId = jObject.getString("id");
							offlineAppIDs.add(strId);
							// Removes only the first entry with this id. The index is found
							// outside the lock, which is taken just for the removal.
							for(int j=0;j<listApps.size();j++) {
								if(strId.equals(listApps.get(j).get("id"))) {
									synchronized (listApps) {// not while the screen fills its rows
										listApps.remove(j);
									}
									break;
								}
							}
						}
						// the saved list drops them too, so that later saves go to the shown slots
						SaveApp.saveAppCount(listApps.size(), ToolsActivity.this);
						// Rewrites the count and every slot from 0 to size-1, so saved slot
						// indices again match list indices after the removals.
						for (int j = 0; j < listApps.size(); j++) {
							SaveApp.saveAppItems(listApps.get(j), j, ToolsActivity.this);
						}
					}

					JSONArray refreshArray = new JSONArray(
							jsonObject.getString("refresh"));
					// Each refresh entry is skipped if it is offline, replaces a same-id entry in
					// place (keeping its position and saved slot), or is appended as a new slot.
					for (int i = 0; i < refreshArray.length(); i++) {
						JSONObject jObject = refreshArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jObject.getString("id"));
						map.put("name", jObject.getString("name"));
						map.put("info", jObject.getString("info"));
						map.put("package", jObject.getString("package")); // APP包名
						Log.d("JP", "app package:"+jObject.getString("package"));
						map.put("apppath", jObject.getString("apppath"));
						map.put("appver", jObject.getString("appver")); // 版本号
						map.put("icodata", jObject.getString("icodata")); // APP图标
						map.put("ctime", jObject.getString("ctime"));
						map.put("appsize", jObject.getString("appsize")); // APP大小
						map.put("versionName", jObject.getString("versionName"));
						// New entries start as STATE_OFF; setAppView later marks them installed if
						// the installed version code is high enough.
						map.put("downloadstate", SaveApp.STATE_OFF); // 下载状态

						Log.d("BY", "app ctime:" + jObject.getString("ctime")
								+ "," + jObject.getString("package") + ",id:"
								+ jObject.getString("id") + ",apppth:"
								+ jObject.getString("apppath") + ",appsize:"
								+ jObject.getString("appsize") + ",versionName:"
								+ jObject.getString("versionName") + ",appver:"
								+ jObject.getString("appver"));

						boolean bHave = false;
						// 离线列表中是否有此APP
						if(isOffline(map.get("id").toString())) {
							bHave = true;
						}
						if(!bHave) {
							for (int j = 0; j < listApps.size(); j++) {
								if (map.get("id").equals(listApps.get(j).get("id"))) {
									bHave = true;
									// The new map has no view keys until the next message 28 runs
									// setAppView on this position.
									listApps.set(j, map);
									SaveApp.saveAppItems(map, j, ToolsActivity.this);
									break;
								}
							}
						}
						if (!bHave) {
							listApps.add(map);
							// The count is saved before the item so that the new slot, size-1,
							// lies within the saved count.
							SaveApp.saveAppCount(listApps.size(),ToolsActivity.this);
							SaveApp.saveAppItems(map, listApps.size() -1 ,ToolsActivity.this);
						}
					}

					// Only the first true flag among the three Constants flags applies. Each
					// branch writes a fixed entry with id "0", replacing an existing id "0" entry
					// in place or appending it and saving the new slot.
					if (Constants.isDangbeiOnLine) {// 替换或添加id为0的应用市场条目
						Map<String, Object> map = new HashMap<String, Object>();
						String appInfo = "\u5f53\u8d1d\u5e02\u573a\u662fZNDS\u7f51\u57282014\u5e741\u670815\u65e5\u53d1\u5e03\u7684\u667a\u80fd\u7535\u89c6\u5e94\u7528\u5546\u5e97\uff0c\n"
								+ "\u652f\u6301\u5b89\u5353\u7cfb\u7edf\uff0c\u662f\u4e00\u6b3e\u4e13\u4e3a\u667a\u80fd\u7535\u89c6\u548c\u5b89\u5353\u7535\u89c6\u76d2\u91cf\u8eab\u6253\u9020\u8bbe\u8ba1\u7684\u5e94\u7528\u5e02\u573a\u3002\n"
								+ "\u529f\u80fd\u7b80\u4ecb\uff1a\n"
								+ "1.\u5206\u7c7b\u680f\u76ee\uff1a\u4e3b\u8981\u5206\u4e3a\u5f71\u89c6\u97f3\u4e50\uff0c\u6e38\u620f\u5a31\u4e50\uff0c\u751f\u6d3b\u65e5\u5e38\uff0c\u6559\u5b66\u6559\u80b2\u3002\n"
								+ "2.\u7cbe\u54c1\u63a8\u8350\uff1a\u6839\u636e\u7528\u6237\u4e0b\u8f7d\u91cf\u5ba2\u89c2\u63a8\u8350\u51fa\u66f4\u53d7\u6b22\u8fce\u7684\u5e94\u7528\uff0c\u63a8\u52a8\u5e94\u7528\u7ade\u4e89\u529b\u3002\n"
								+ "3.\u7ba1\u7406\u529f\u80fd\uff1a\u5305\u62ec\u8f6f\u4ef6\u66f4\u65b0\uff0c\u8f6f\u4ef6\u5378\u8f7d\uff0c\u8f6f\u4ef6\u642c\u5bb6\uff0c\u5b89\u88c5\u5305\u7ba1\u7406\u5668\u3002\n"
								+ "4.\u641c\u7d22\u529f\u80fd\uff1a\u7528\u6237\u53ef\u4ee5\u6839\u636e\u81ea\u5df1\u7684\u9700\u6c42\u5bfb\u627e\u559c\u6b22\u7684\u5e94\u7528\u3002";

						map.put("id", "0");
						map.put("name", "\u5f53\u8d1d\u5e02\u573a");
						map.put("info", appInfo);
						map.put("package", "com.dangbeimarket"); // APP包名
						map.put("apppath",
								"http://apps.example/androidclient/tv/dangbei-release-3.7.7-0826.apk?responseContentDisposition=attachment");
						map.put("appver", "68"); // 版本号
						map.put("ctime", "2015-11-06");
						map.put("appsize", "4550819"); // APP大小
						map.put("versionName", "3.7.7");
						map.put("downloadstate", SaveApp.STATE_OFF); // 下载状态
						boolean bHave = false;
						for (int i = 0; i < listApps.size(); i++) {
							if (listApps.get(i).get("id").equals("0")) {
								bHave = true;
								listApps.set(i, map);
								SaveApp.saveAppItems(map, i, ToolsActivity.this);
								break;
							}
						}
						if (!bHave) {
							listApps.add(map);
							SaveApp.saveAppCount(listApps.size(),
									ToolsActivity.this);
							SaveApp.saveAppItems(map, listApps.size() - 1,
									ToolsActivity.this);
						}
					}else if(Constants.isQiPoOnLine) {
						// Same replace-or-append on id "0" as the branch above, with a different
						// fixed entry.
						Map<String, Object> qipoMap = new HashMap<String, Object>();
						String appInfo = "\u4ecb\u7ecd\uff1a\u5947\u73c0\u5e02\u573a\u662f\u4e00\u6b3e\u4e13\u4e3a\u5b89\u5353\u673a\u9876\u76d2/\u5b89\u5353\u667a\u80fd\u7535\u89c6\u6253\u9020\u7684\u7535\u89c6\u5e94\u7528\u5546\u5e97(App store);\u7528\u6237\u53ef\u5728\u5546\u5e97\u5185\u514d\u8d39\u4e0b\u8f7d\u5f71\u89c6\u3001\u6e38\u620f\u3001\u6559\u80b2\u3001\u751f\u6d3b\u3001\u5de5\u5177\u7b49\u8fd1\u4e24\u5343\u4f59\u6b3e\u7535\u89c6\u5e94\u7528\u3002";

						qipoMap.put("id", "0");
						qipoMap.put("name", "\u5947\u73c0\u5e02\u573a");
						qipoMap.put("info", appInfo);
						qipoMap.put("package", "com.guozi.appstore"); // APP包名
						qipoMap.put("apppath",
								"http://apps.example/androidclient/tv/qipo_market.apk");
						qipoMap.put("appver", "79"); // 版本号
						qipoMap.put("ctime", "2016-01-15");
						qipoMap.put("appsize", "6828032"); // APP大小
						qipoMap.put("versionName", "5.1.1");
						qipoMap.put("downloadstate", SaveApp.STATE_OFF); // 下载状态
						boolean bHave = false;
						for (int i = 0; i < listApps.size(); i++) {
							if (listApps.get(i).get("id").equals("0")) {
								bHave = true;
								listApps.set(i, qipoMap);
								SaveApp.saveAppItems(qipoMap, i, ToolsActivity.this);
								break;
							}
						}
						if (!bHave) {
							listApps.add(qipoMap);
							SaveApp.saveAppCount(listApps.size(),
									ToolsActivity.this);
							SaveApp.saveAppItems(qipoMap, listApps.size() - 1,
									ToolsActivity.this);
						}
					}else if(Constants.isShaFaOnLine) {
						// Same replace-or-append on id "0" again, with a third fixed entry.
						Map<String, Object> shafaMap = new HashMap<String, Object>();
						String appInfo = "\u4ecb\u7ecd\uff1a\u5343\u4e07\u5bb6\u5ead\u6700\u4fe1\u8d56\u7684\u7535\u89c6\u5e94\u7528\u5e02\u573a\u3002\u6c99\u53d1\u7ba1\u5bb6\u5e2e\u52a9\u60a8\u5728\u6d77\u91cf\u7684\u5b89\u5353\u5e94\u7528\u4e2d\u7cbe\u51c6\u641c\u7d22\uff0c\u9ad8\u901f\u4e0b\u8f7d\uff0c\u4e91\u7aef\u7ba1\u7406\u3002";

						shafaMap.put("id", "0");
						shafaMap.put("name", "\u6c99\u53d1\u7ba1\u5bb6");
						shafaMap.put("info", appInfo);
						shafaMap.put("package", "com.shafa.market"); // APP包名
						shafaMap.put("apppath",
								"http://apps.example/androidclient/tv/com.shafa.market_4.6.4.apk");
						shafaMap.put("appver", "252"); // 版本号
						shafaMap.put("ctime", "2016-01-15");
						shafaMap.put("appsize", "6823936"); // APP大小
						shafaMap.put("versionName", "4.6.4");
						shafaMap.put("downloadstate", SaveApp.STATE_OFF); // 下载状态
						boolean bHave = false;
						for (int i = 0; i < listApps.size(); i++) {
							if (listApps.get(i).get("id").equals("0")) {
								bHave = true;
								listApps.set(i, shafaMap);
								SaveApp.saveAppItems(shafaMap, i, ToolsActivity.this);
								break;
							}
						}
						if (!bHave) {
							listApps.add(shafaMap);
							SaveApp.saveAppCount(listApps.size(),
									ToolsActivity.this);
							SaveApp.saveAppItems(shafaMap, listApps.size() - 1,
									ToolsActivity.this);
						}
					}else {// 移除id为0的应用市场条目
						// Runs when none of the three flags is set.
						for (int i = 0; i < listApps.size(); i++) {
							if (listApps.get(i).get("id").equals("0")) {
								listApps.remove(i);
							}
						}
					}

					// Sent once, after all merges, so the screen refreshes a single time per
					// fetch.
					if (handler != null) {
						handler.sendEmptyMessage(28);// 刷新APP列表
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
	/**
	 * Linear scan over the latest offline IDs; a null or empty list gives false for every ID.
	 */
	private boolean isOffline(String strID) {
		if(offlineAppIDs!=null && offlineAppIDs.size()>0) {
			for(int i=0;i<offlineAppIDs.size();i++) {
				if(strID.equals(offlineAppIDs.get(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Created with no Looper argument while the activity is built on the main thread, so messages
	 * are handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 28:
				synchronized (listApps) {// the list thread removes offline apps only between two fillings
					int nViewCount = gralleryApps.getChildCount();
					// Trims from the end so remaining rows keep their indices; 5 rows and 3 apps
					// removes indices 4 and then 3.
					if (nViewCount > listApps.size()) { // 显示的条目多于APP列表，删除多余条目
						for (int i = nViewCount - 1; i >= listApps.size(); i--) {
							gralleryApps.removeViewAt(i);
						}
					} else if (nViewCount < listApps.size()) { // 显示的条目少于APP列表，添加新增的条目
						// 2 rows and 4 apps inflates and inserts rows at indices 2 and 3.
						for (int j = nViewCount; j < listApps.size(); j++) {
							View view = LayoutInflater.from(ToolsActivity.this).inflate(R.layout.item_app, null);
							gralleryApps.addView(view, j);
						}
					}
					// the list thread may add apps meanwhile: its own message 28 shows them
					for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); i++) {
						View view = gralleryApps.getChildAt(i);
						setAppView(ToolsActivity.this, i, view);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 填充应用列表中的一个条目
	 */
	private View setAppView(final Context context, final int position,
			View view) {
		// Reads the entry at position from listApps on every call, so reused row views always show
		// their current entry. The returned view is the same view that was passed in.
		final TextView appName = ((TextView) view.findViewById(R.id.app_name));
		TextView appVersion = ((TextView) view.findViewById(R.id.app_version));
		TextView appSize = ((TextView) view.findViewById(R.id.app_size));
		TextView appDescription = ((TextView) view
				.findViewById(R.id.app_descripiton));

		final ImageView appIcon = ((ImageView) view.findViewById(R.id.app_icon));
		final ImageView imgInstallState = (ImageView) view
				.findViewById(R.id.plug_ins_uninstall_img);
		final Button btnInstall = (Button) view
				.findViewById(R.id.btn_app_install);
		final TextView tvProgress = (TextView) view
				.findViewById(R.id.tv_app_progress);

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		appName.setText((String) listApps.get(position).get("name"));
		appVersion.setText((String) listApps.get(position).get("versionName"));
		// appsize must parse as a long; a non-numeric value throws NumberFormatException.
		appSize.setText(DLUtils.getFileSize(Long
				.parseLong((String) listApps.get(position).get("appsize"))));
		appDescription.setText((String) listApps.get(position).get("info"));

		String strPackage = (String) listApps.get(position).get("package");

		// There is no break, so every unfinished thread for this package is pointed at this
		// position and appDownloadHandler.
		for (int i = 0; i < listDownLoadApp.size(); i++) {
			Map<String, Object> map = listDownLoadApp.get(i).getMap();
			if (listDownLoadApp.get(i).isbOver() == false
					&& ((String) map.get("package")).equals(strPackage)) { // 已在后台下载安装包
				btnInstall.setVisibility(View.INVISIBLE);
				listDownLoadApp.get(i).setDownloadUI(position,
						appDownloadHandler);
			}
		}

		// Compared with appver: installed 68 with appver "68" shows open, installed 60 shows
		// update, and 0 shows install. The middle branch treats 0 as not installed.
		int versionCode = DLUtils.getVersionCode(context, strPackage);

		// Reset on every fill because the same row view is refilled for whatever entry now sits at
		// its position.
		imgInstallState.setBackgroundResource(R.drawable.plug_ins_uninstall);
		btnInstall.setFocusable(true);
		if (versionCode >= Integer
				.parseInt((String) listApps.get(position).get("appver"))) { // 已安装最新版本
			imgInstallState
					.setBackgroundResource(R.drawable.plug_ins_installed);
			btnInstall.setText(context.getResources().getString(
					R.string.plug_ins_open));
			// Only this branch sets STATE_INSTALLED. The update branch leaves downloadstate as it
			// was, so its button starts a download only when the state is STATE_OFF.
			listApps.get(position).put("downloadstate", SaveApp.STATE_INSTALLED);// 已安装
		} else if (versionCode != 0
				&& (versionCode < Integer.parseInt((String) listApps.get(
						position).get("appver")))) { // 已安装但不是最新版本
			btnInstall.setVisibility(View.VISIBLE);
			btnInstall
					.setText(context.getString(R.string.plug_ins_update));
		} else { // 未安装
			// Turns an entry back to STATE_OFF once its package is no longer installed, for
			// example after an uninstall broadcast, so the button downloads again.
			if (listApps.get(position).get("downloadstate").equals(SaveApp.STATE_INSTALLED)) {
				listApps.get(position).put("downloadstate", SaveApp.STATE_OFF);// 恢复为未下载
			}
			btnInstall.setVisibility(View.VISIBLE);
			btnInstall
					.setText(context.getString(R.string.plug_ins_install));
		}

		// Forwards focus from the whole row to its button, so moving focus onto a row makes the
		// button the target of the next click.
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v,
					boolean hasFocus) {
				if (hasFocus) {
					btnInstall.requestFocus();
					btnInstall.requestFocusFromTouch();
				}
			}
		});

		// 应用市场使用本地图标
		if (appName.getText().toString().equals("\u5f53\u8d1d\u5e02\u573a"))
			appIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_dangbei));
		else if(appName.getText().toString().equals("\u5947\u73c0\u5e02\u573a"))
			appIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_qipo));
		else if(appName.getText().toString().equals("\u6c99\u53d1\u7ba1\u5bb6"))
			appIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_shafa));
		else
			appIcon.setImageDrawable(new BitmapDrawable(StringToImage
					.stringToImage((String) listApps.get(position)
							.get("icodata"))));
		
		// 在应用列表中保存进度条和进度文字
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.plug_ins_download_progress);
		// Hidden by default; the block below shows them only while downloadstate is STATE_ON.
		progressBar.setVisibility(View.INVISIBLE);
		tvProgress.setVisibility(View.INVISIBLE);

		// Overwritten on every fill, so these references point at the row now showing this
		// position; appDownloadHandler looks them up by position.
		listApps.get(position).put("progressbar", progressBar);
		listApps.get(position).put("tvprogress", tvProgress);

		if (listApps.get(position).get("downloadstate").equals(SaveApp.STATE_ON)) {// 正在下载中
			btnInstall.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.VISIBLE);
		}

		listApps.get(position).put("button", btnInstall);

		// The listener captures position and is replaced on each fill. STATE_OFF starts a
		// download, STATE_INSTALLED launches the package, and any other state does nothing.
		btnInstall.setOnClickListener(new View.OnClickListener() {// 安装按钮回调
					public void onClick(View v) {
						if (listApps.get(position).get("downloadstate").equals(SaveApp.STATE_OFF)) {// 未下载
							btnInstall.setVisibility(View.INVISIBLE);// 隐藏安装按钮
							// 后台下载APP安装包
							DownLoadAPKFileThread thread = new DownLoadAPKFileThread(
									listApps.get(position), position, context,
									appDownloadHandler);
							// The thread is kept both in the entry and in the static list, so a
							// later fill can find it by package.
							listApps.get(position).put("thread", thread);
							thread.start();
							listDownLoadApp.add(thread);
						}else if(listApps.get(position).get("downloadstate").equals(SaveApp.STATE_INSTALLED)){
							Intent mIntent = context.getPackageManager().getLaunchIntentForPackage((String)listApps.get(position).get("package"));    
							// getLaunchIntentForPackage gives null for a package without a
							// launcher activity; the click then does nothing.
							if (mIntent != null) {    
							    context.startActivity(mIntent);    
							} 
						}
					}
				});

		return view;
	}

	@SuppressLint("HandlerLeak")
	private Handler appDownloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownLoadFileThread.MSG_PROGRESS:
				// arg1 carries the percent and arg2 the list position given to the thread.
				int progress = msg.arg1;
				int position = msg.arg2;
				ProgressBar progressBar = ((ProgressBar) listApps
						.get(position).get("progressbar"));
				progressBar.setVisibility(View.VISIBLE);
				// The bar is filled inversely to the text: progress 30 sets the bar to 70 while
				// the text reads 30%.
				progressBar.setProgress(100 - progress);

				TextView tvProgress = (TextView) listApps.get(position).get(
						"tvprogress");
				tvProgress.setText(getResources().getString(
						R.string.plug_ins_downloading)
						+ progress + "%");
				tvProgress.setVisibility(View.VISIBLE);

				Button btn = (Button) listApps.get(position).get("button");
				btn.setVisibility(View.INVISIBLE);

				// On completion the entry returns to STATE_OFF and every row is refilled, so the
				// button reappears with its install or update label before the installer opens.
				if (progress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
					tvProgress.setVisibility(View.INVISIBLE);
					listApps.get(position).put("downloadstate", SaveApp.STATE_OFF);// 下载APP完成
					
					if (listApps != null) {
						synchronized (listApps) {
							for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); ++i) {
								View view = gralleryApps.getChildAt(i);
								setAppView(ToolsActivity.this, i, view);
							}
						}
					}
					
					// The installer is given the file named after the package with ".apk" inside
					// the app's files directory, for example files/<package>.apk.
					startActivity(DLUtils.installAPKIntent(ToolsActivity.this,
							getFilesDir().getAbsolutePath() + File.separator
									+ listApps.get(position).get("package")
									+ ".apk"));
				}

				break;
			case DownLoadFileThread.MSG_FAILED:// 下载失败

				DLUtils.showToast(ToolsActivity.this, "APP \u4e0b\u8f7d\u5931\u8d25");
				int index = msg.arg2;
				// Resetting to STATE_OFF lets the install button start a new download on the next
				// click.
				listApps.get(index).put("downloadstate", SaveApp.STATE_OFF);
				ProgressBar progressBar1 = ((ProgressBar) listApps.get(index)
						.get("progressbar"));
				TextView textView1 = (TextView) listApps.get(index).get(
						"tvprogress");
				progressBar1.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);

				Button btn1 = (Button) listApps.get(index).get("button");
				btn1.setVisibility(View.VISIBLE);
				
				// The full refill re-applies version-based labels to every row after the failure.
				if (listApps != null) {
					synchronized (listApps) {
						for (int i = 0; i < listApps.size() && i < gralleryApps.getChildCount(); ++i) {
							View view = gralleryApps.getChildAt(i);
							setAppView(ToolsActivity.this, i, view);
						}
					}
				}
				
				break;
			default:
				break;
			}
		}
	};

}
