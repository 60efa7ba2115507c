/*
 * Posts the stored Constants.userName and Constants.userPwd as form fields to one fixed endpoint
 * through xUtils. get() stores the reply's avatar field in Constants.PersonIcon. getUserPoints
 * reads the points field and passes it to the caller's callback. Both methods return at once, and
 * results arrive later through the request callbacks.
 */
package com.lornelia.entities;

import com.lornelia.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GetUserInfoModel {
    private String url = "https://userinfo.example/api/tech/userinfo.php";

    public void get() {

        RequestParams params = new RequestParams(url);
        params.addBodyParameter("uname", Constants.userName);
        params.addBodyParameter("pwd", Constants.userPwd);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String res) {
                // A null or empty reply leaves PersonIcon unchanged.
                if (res == null || "".equals(res)) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(res);
                    // getString throws JSONException when avatar is missing. The exception is
                    // swallowed, so PersonIcon keeps its old value.
                    String userIcon = object.getString("avatar");
                    Constants.PersonIcon=userIcon;
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    public void getUserPoints(UserPointsCallBack callBack) {

        RequestParams params = new RequestParams(url);
        params.addBodyParameter("uname", Constants.userName);
        params.addBodyParameter("pwd", Constants.userPwd);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String res) {
                // An empty reply returns without calling the callback, so the caller gets no
                // result in that case.
                if (res == null || "".equals(res)) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(res);
                    // A missing points field throws and is reported as a failure with an empty
                    // string.
                    String userPoints = object.getString("points");
                    if (callBack != null) {
                        callBack.onResult(true, userPoints);
                    }
                } catch (JSONException e) {
                    if (callBack != null) {
                        callBack.onResult(false, "");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors report failure, while a cancelled request reports nothing.
                if (callBack != null) {
                    callBack.onResult(false, "");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public interface UserPointsCallBack {
        void onResult(boolean success, String userPoints);
    }
}
