/*
 * Sends three form-encoded POST requests through the xUtils HTTP client and turns each JSON reply
 * into a response object for a listener. Each public do* method fills the body from a private
 * helper map, then posts asynchronously. Cancellation, network errors and parse exceptions all go
 * to the listener's failure method with the exception message. The start and status calls share
 * one endpoint and differ by their op field and auth input, while the banner call uses its own
 * host. Login name, password and version code are read from static holders at call time.
 */
package com.lornelia.cloudtv.api;

import android.util.Log;

import com.lornelia.cloudtv.api.listener.OnGetExperienceBannerDataListener;
import com.lornelia.cloudtv.api.listener.OnGetStartToExperienceListener;
import com.lornelia.cloudtv.api.listener.OnGetUserStateListener;
import com.lornelia.cloudtv.io.experienceprocess.GetBannerRes;
import com.lornelia.cloudtv.io.experienceprocess.GetStartToExperienceRes;
import com.lornelia.cloudtv.io.experienceprocess.GetUserStateRes;
import com.lornelia.utils.CommonUtil;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ExperienceProcessApi {
	// 用户开始体验接口
	private String strStartToExperiencePath = 
			"http://www.cloudvendor.example/api/app/interface.user_login.php";
	/**
	 * Banner host, used only by doGetBannerData.
	 */
	private String strGetBannerPath = "http://banner.cloudvendor.example/api/apk/load_server.php";
	
	/**
	 * Posts the op=active request. A parsed reply reaches the typed success overload and then the
	 * raw-string one. A null listener still sends the request but drops every result.
	 */
	public void doGetStartToExperience(final OnGetStartToExperienceListener listener) {
		RequestParams params = new RequestParams(strStartToExperiencePath);
		// 参数
		Map<String, String> ms = getStartToExperienceParams();
		if (ms != null) {
			// Each map entry becomes one form field; HashMap iteration means field order in the
			// body is not fixed.
			for (String key : ms.keySet()) {
				String value = ms.get(key);
				params.addBodyParameter(key, value);
			}
		}
		// Returns at once; results arrive later in the callbacks below.
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {
				if (listener != null) {
					listener.OnGetStartToExperienceFailed(cancelledException.getMessage());
				}

			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				if (listener != null) {
					listener.OnGetStartToExperienceFailed(throwable.getMessage());
				}

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String res) {
				if (listener != null) {
					// json 解析        
					try {
						GetStartToExperienceRes resEntity =new  GetStartToExperienceRes();
						// The anonymous TypeToken subclass captures the target type for Gson.
						Type resType = new TypeToken<GetStartToExperienceRes>() {
						}.getType();
						Gson gson = new Gson();
						resEntity = gson.fromJson(res, resType); 
						Log.d("BY", "ExperienceProgressApi-->doGetStartToExperience res = " + res);
						listener.OnGetStartToExperienceSuccess(resEntity);
					}catch (Exception e) {
						// Returning here skips the raw-string success call, so a parse failure
						// reports only failure.
						listener.OnGetStartToExperienceFailed(e.getMessage());
						return;
					}
					// Reached only when parsing threw nothing, after the typed callback already
					// ran.
					listener.OnGetStartToExperienceSuccess(res);
				}

			}

		});
	}

	/**
	 * Same flow as doGetStartToExperience, but the body carries op=get_status and the request has
	 * a connect timeout.
	 */
	public void doGetUserStatus(final OnGetUserStateListener listener) {
		// Same endpoint as the start call; the op field tells the server which action to run.
		RequestParams params = new RequestParams(strStartToExperiencePath);
		// 参数
		Map<String, String> ms = getUserStatusParams();
		if (ms != null) {
			for (String key : ms.keySet()) {
				String value = ms.get(key);
				params.addBodyParameter(key, value);
			}
		}
		// 30000 ms is 30 seconds; the other two requests keep the client default.
		params.setConnectTimeout(30000);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {
				if (listener != null) {
					listener.OnGetUserStateFailed(cancelledException.getMessage());
				}

			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				if (listener != null) {
					listener.OnGetUserStateFailed(throwable.getMessage());
				}

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String res) {
				// Logged before the listener check, so the raw reply is logged even with no
				// listener.
				Log.d("BY", "ExperienceProgressApi-->doGetUserStatus-->res = " + res);
				if (listener != null) {
					// json 解析
					try {
						GetUserStateRes basketEntity =new  GetUserStateRes();
						Type resType = new TypeToken<GetUserStateRes>() {
						}.getType();
						Gson gson = new Gson();
						basketEntity = gson.fromJson(res, resType); 
						listener.OnGetUserStateSuccess(basketEntity);
					} catch (Exception e) {
						listener.OnGetUserStateFailed(e.getMessage());
						return;
					}
					listener.OnGetUserStateSuccess(res);
				}

			}

		});
	}

	/**
	 * Posts only mark and version, with no user fields or auth; failures go to
	 * OnGetBannerDataFaild.
	 */
	public void doGetBannerData(final OnGetExperienceBannerDataListener listener) {
		RequestParams params = new RequestParams(strGetBannerPath);
		// 参数
		Map<String, String> ms = getBannerDataParams();
		if (ms != null) {
			for (String key : ms.keySet()) {
				String value = ms.get(key);
				params.addBodyParameter(key, value);
			}
		}
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {
				if (listener != null) {
					listener.OnGetBannerDataFaild(cancelledException.getMessage());
				}

			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				if (listener != null) {
					listener.OnGetBannerDataFaild(throwable.getMessage());
				}

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String res) {
				if (listener != null) {
					// json 解析
					try {
						GetBannerRes basketEntity = new  GetBannerRes();
						Type resType = new TypeToken<GetBannerRes>() {
						}.getType();
						Gson gson = new Gson();
						basketEntity = gson.fromJson(res, resType); 
						Log.d("BY", "ExperienceProgressApi-->doGetBannerData-->res = " + res);
						listener.OnGetBannerDataSuccess(basketEntity);
					} catch (Exception e) {
						listener.OnGetBannerDataFaild(e.getMessage());
						return;
					}
					listener.OnGetBannerDataSuccess(res);
				}
			}

		});
	}

	/**
	 * Builds the body for the start call. auth is the MD5 of the password text, the literal 2 and
	 * a fixed salt, joined in that order. For example, password abc hashes the text abc2 followed
	 * by the salt.
	 */
	private Map<String, String> getStartToExperienceParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "active");
		params.put("uname", String.valueOf(Constants.userName));
		params.put("device", "2");
		params.put("mark", String.valueOf("2"));
		// The version code is stored in CommonUtil by the Application during onCreate.
		params.put("version", String.valueOf(CommonUtil.getVersionCode()));
		String strAuth = DLUtils.MD5(String.valueOf(Constants.userPwd)+"2"+"YOUR_AUTH_SALT");
		params.put("auth", strAuth);
		return params;
	}

	/**
	 * This body has no device field, and its auth hashes the login name instead of the password,
	 * in the same name, 2, salt order.
	 */
	private Map<String, String> getUserStatusParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "get_status");
		params.put("uname", String.valueOf(Constants.userName));
		params.put("mark", String.valueOf("2"));
		params.put("version", String.valueOf(CommonUtil.getVersionCode()));
		String strAuth = DLUtils.MD5(String.valueOf(Constants.userName)+"2"+"YOUR_AUTH_SALT");
		params.put("auth", strAuth);
		return params;
	}

	private Map<String, String> getBannerDataParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mark", String.valueOf("2"));
		params.put("version", String.valueOf(CommonUtil.getVersionCode()));
		return params;
	}
}
