/*
 * Application start-up that initialises xUtils and stores the installed package's version code and
 * name in CommonUtil, where the request builders read the version code.
 */
package com.lornelia.cloudtv.app;

import android.content.pm.PackageManager;

import com.baidu.frontia.FrontiaApplication;
import com.lornelia.utils.CommonUtil;

import org.xutils.x;

/**
 * Application类
 * 
 */
public class DLCloudPcTvApplication extends FrontiaApplication {

	/**
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initSystem();
	}

	private void initSystem() {
		// Must run before any x.http() call made by the API classes.
		x.Ext.init(this);
		// 获取PackageManager的实例
		try {
			// Looks up this app's own package. A NameNotFoundException only prints its stack
			// trace, and both setters are skipped.
			int version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
			CommonUtil.setVersionCode(version);
			String versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
			CommonUtil.setVersionName(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
