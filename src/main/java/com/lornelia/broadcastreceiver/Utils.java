/*
 * Reads one application meta-data entry from the manifest through PackageManager and returns it as
 * text. It returns null when the context or key is null, or when the entry or its value is absent.
 */
package com.lornelia.broadcastreceiver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	// the application's meta-data value in the manifest, or null
	public static String getMetaValue(Context context, String strMetaKey) {
		if (context == null || strMetaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null && metaData.get(strMetaKey) != null) {
				// String.valueOf turns any stored type into text, so an integer meta-data value of
				// 5 comes back as "5".
				return String.valueOf(metaData.get(strMetaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
