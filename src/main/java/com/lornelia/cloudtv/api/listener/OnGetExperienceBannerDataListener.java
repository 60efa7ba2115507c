/*
 * Receives banner results: on success the parsed object, then the raw reply; on failure an error
 * message.
 */
package com.lornelia.cloudtv.api.listener;

import com.lornelia.cloudtv.io.experienceprocess.GetBannerRes;

public interface OnGetExperienceBannerDataListener {
	public abstract void OnGetBannerDataSuccess(String resString) ;
	
	public abstract void OnGetBannerDataSuccess(GetBannerRes res) ;
	public abstract void OnGetBannerDataFaild(String error);
	
}
