/*
 * Static entry points for the three experience requests. Each call creates a fresh
 * ExperienceProcessApi and delegates to it, so no state carries between calls and results reach
 * only the listener passed in.
 */
package com.lornelia.cloudtv.api;

import com.lornelia.cloudtv.api.listener.OnGetExperienceBannerDataListener;
import com.lornelia.cloudtv.api.listener.OnGetStartToExperienceListener;
import com.lornelia.cloudtv.api.listener.OnGetUserStateListener;

public class SiteApi {

	public static void getStartToExperience(OnGetStartToExperienceListener listener) {
		new ExperienceProcessApi().doGetStartToExperience(listener);
	}
	
	public static void getUserStatus(OnGetUserStateListener listener) {
		new ExperienceProcessApi().doGetUserStatus(listener);
	}
	
	public static void getExperienceBanner(OnGetExperienceBannerDataListener listener) {
		new ExperienceProcessApi().doGetBannerData(listener);
	}
	
}
