/*
 * Receives user-status results: the parsed object then raw text on success, or an error message.
 */
package com.lornelia.cloudtv.api.listener;

import com.lornelia.cloudtv.io.experienceprocess.GetUserStateRes;

public interface OnGetUserStateListener {
	public abstract void OnGetUserStateSuccess(String resString);
	public abstract void OnGetUserStateSuccess(GetUserStateRes res) ;
	public abstract void OnGetUserStateFailed(String error);
}
