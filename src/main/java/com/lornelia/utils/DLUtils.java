/*
 * Wraps one form-POST endpoint plus the app's local helpers. Each server method builds an ordered
 * field map with fields, sends it through post and returns the body text. Callers parse the JSON
 * themselves and must treat "" as failure. The blocking calls belong off the main thread.
 * loginThread, getTextValue, getPoint and buyOrRenewal start their own thread and report back
 * through a Handler. The remaining methods turn replies into package and file lists, and handle
 * the password cipher, the RDP file, installs, sizes, bitmaps and dialogs.
 */
package com.lornelia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.ShopActivity;
import com.lornelia.cloudtv.ToolsActivity;
import com.lornelia.cloudtv.WebViewActivity;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Server calls of the vendor API and the app's shared helpers.
 * Every server call posts op=<method name>, arg0..argN and, for the methods that take a Context,
 * user/pwd from the prefs; it returns the reply body, or "" on any failure.
 */
public class DLUtils {

	private static final String API_URL = "http://www.cloudvendor.example/api/app/interface.user_login.php";
	/**
	 * Each wait for the connection or for data is capped at 10 000 ms; on a timeout, post returns
	 * "".
	 */
	private static final int TIMEOUT = 10000;
	// key of the password cipher (upasswd, pass, data.pwd)
	private static final String CIPHER_KEY = "lornelia.cloudtv";

	private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "avi", "mkv", "rmvb", "rm",
			"wmv", "flv", "mov", "3gp", "mpg", "mpeg", "ts", "m4v", "vob", "webm");
	private static final List<String> MUSIC_EXTS = Arrays.asList("mp3", "wav", "wma", "aac", "flac",
			"ape", "ogg", "m4a", "amr", "mid");
	private static final List<String> ZIP_EXTS = Arrays.asList("zip", "rar", "7z", "tar", "gz");
	private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	/* ---------------- server calls ---------------- */

	private static Map<String, String> fields(String strOp, Context context, String... args) {
		// LinkedHashMap keeps insertion order, so the body reads op, arg0, arg1, ..., then user
		// and pwd.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("op", strOp);
		for (int i = 0; i < args.length; i++) {
			// A null argument is sent as an empty value, because URLEncoder.encode throws on null.
			map.put("arg" + i, args[i] == null ? "" : args[i]);
		}
		// Only callers that pass a Context send the stored credentials; with null the call goes
		// out without user and pwd.
		if (context != null) {
			map.put("user", SaveInfo.getStringValue("user_name", context));
			map.put("pwd", SaveInfo.getStringValue("password", context));
		}
		return map;
	}

	private static String post(Map<String, String> fields) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sbBody = new StringBuilder();
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				if (sbBody.length() > 0) {
					sbBody.append('&');
				}
				// Keys are written as they are and only values are URL-encoded as UTF-8; for
				// example, {op=getPoint, user=a b} becomes op=getPoint&user=a+b.
				sbBody.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(API_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(sbBody.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as failure and gives "", the same as an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("BY", "DLUtils-->" + fields.get("op") + " http " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int nLen;
			// Reads in 4 KB chunks until end of stream, then decodes the whole body as UTF-8, so a
			// multibyte character split across two chunks stays intact.
			while ((nLen = in.read(buffer)) != -1) {
				bos.write(buffer, 0, nLen);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.d("BY", "DLUtils-->" + fields.get("op") + " e = " + e.getMessage());
			return "";
		} finally {
			// Runs on both the success and the failure path, releasing the connection either way.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The position of each argument fixes its field name: the first is sent as arg0, the second as
	 * arg1, and so on.
	 */
	private static String callServer(String strOp, Context context, String... args) {
		return post(fields(strOp, context, args));
	}

	/**
	 * Sends no stored credentials. The given name and password go as arg0 and arg1, and the push
	 * channel id as arg2.
	 */
	public static String userLogin(String strUserName, String strPassword, String strChannelId) {
		return callServer("userLogin", null, strUserName, strPassword, strChannelId);
	}

	public static String ActivatYunPC(String strUserName, String strPassword, String strType) {
		return callServer("ActivatYunPC", null, strUserName, strPassword, strType);
	}

	public static String Active(Context context, String strRegEmail, String strCode) {
		return callServer("Active", context, strRegEmail, strCode);
	}

	public static String bindingPhone(String strUserName, String strPassword, String strPhone, String strCode) {
		return callServer("bindingPhone", null, strUserName, strPassword, strPhone, strCode);
	}

	public static String changePackageName(String strUseName, String strName) {
		return callServer("changePackageName", null, strUseName, strName);
	}

	public static String changeVDIPackageName(String strLoginName, String strIndiesId, String strName) {
		return callServer("changeVDIPackageName", null, strLoginName, strIndiesId, strName);
	}

	public static String checkUserFreeTime(Context context) {
		return callServer("checkUserFreeTime", context);
	}

	public static String exchangeTime(Context context, String strHours) {
		return callServer("exchangeTime", context, strHours);
	}

	public static String exchangeTime1(Context context, String strHours) {
		return callServer("exchangeTime1", context, strHours);
	}

	public static String getADZip() {
		return callServer("getADZip", null);
	}

	public static String getAliPayQR(String strUserName, String strNum, String strProductId) {
		return callServer("getAliPayQR", null, strUserName, strNum, strProductId);
	}

	public static String getAliRechargeQR(String strUserName, String strMoney) {
		return callServer("getAliRechargeQR", null, strUserName, strMoney);
	}

	public static String getAPPs(String strOldApps) {
		return callServer("getAPPs", null, strOldApps);
	}

	public static String getConcurrentNum(String strServer, String strWebPort, String strUserName) {
		return callServer("getConcurrentNum", null, strServer, strWebPort, strUserName);
	}

	public static String getFilesInfo(Context context, String strDir, String strUserName) {
		return callServer("getFilesInfo", context, strDir, strUserName);
	}

	public static String getFreeTime(Context context) {
		return callServer("getFreeTime", context);
	}

	public static String getHeadPortrait(String strUserName, String strPassword) {
		return callServer("getHeadPortrait", null, strUserName, strPassword);
	}

	public static String getMainAdInfo() {
		return callServer("getMainAdInfo", null);
	}

	public static String getMyFilesInfo(String strUserName, String strServer, String strWebPort, String strCategory) {
		return callServer("getMyFilesInfo", null, strUserName, strServer, strWebPort, strCategory);
	}

	public static String getProjectList() {
		return callServer("getProjectList", null);
	}

	public static String getRegionList() {
		return callServer("getRegionList", null);
	}

	public static String getRestoreNum(String strUserName, String strServer, String strPort) {
		return callServer("getRestoreNum", null, strUserName, strServer, strPort);
	}

	public static String getRetrievePwdThrowMob(String strPhone, String strCode) {
		return callServer("getRetrievePwdThrowMob", null, strPhone, strCode);
	}

	public static String getRetrievePwdVerifyCode(String strPhone) {
		return callServer("getRetrievePwdVerifyCode", null, strPhone);
	}

	public static String getRetrievePwdVerifyCode(String strPhone, String strAuth) {
		return callServer("getRetrievePwdVerifyCode", null, strPhone, strAuth);
	}

	public static String getTVShopInfo() {
		return callServer("getTVShopInfo", null);
	}

	public static String getUserAddressIP() {
		return callServer("getUserAddressIP", null);
	}

	public static String getUserState(String strUserName, String strServer, String strWebPort) {
		return callServer("getUserState", null, strUserName, strServer, strWebPort);
	}

	public static String getVdiUserState(Context context, String strIndiesId) {
		return callServer("getVdiUserState", context, strIndiesId);
	}

	public static String getVerificationCode(String strPhone) {
		return callServer("getVerificationCode", null, strPhone);
	}

	public static String getVerificationCode(String strPhone, String strAuth) {
		return callServer("getVerificationCode", null, strPhone, strAuth);
	}

	public static String getVerificationCodeForPhone(String strPhone, String strAuth) {
		return callServer("getVerificationCodeForPhone", null, strPhone, strAuth);
	}

	public static String getWeixinLoginInfo(String strKey) {
		return callServer("getWeixinLoginInfo", null, strKey);
	}

	public static String getWeixinLoginQR(String strKey) {
		return callServer("getWeixinLoginQR", null, strKey);
	}

	public static String getWeixinPayQR(String strUserName, String strNum, String strProductId) {
		return callServer("getWeixinPayQR", null, strUserName, strNum, strProductId);
	}

	public static String getWeixinRechargeQR(String strUserName, String strMoney) {
		return callServer("getWeixinRechargeQR", null, strUserName, strMoney);
	}

	public static String isInTemporaryQueue(String strUseName) {
		return callServer("isInTemporaryQueue", null, strUseName);
	}

	// also sends the app's versionCode as "version"
	public static String isUpdateAPK(Context context) {
		// Builds the map by hand instead of using callServer, so the extra field version can be
		// added after the credentials.
		Map<String, String> map = fields("isUpdateAPK", context);
		map.put("version", String.valueOf(getVersionCode(context, context.getPackageName())));
		return post(map);
	}

	public static String loginTemporarySer(String strUserName) {
		return callServer("loginTemporarySer", null, strUserName);
	}

	public static String logoutRemotePC(String strUserName, String strServer, String strWebPort) {
		return callServer("logoutRemotePC", null, strUserName, strServer, strWebPort);
	}

	public static String payByYundou(String strUserName, String strNum, String strProductId) {
		return callServer("payByYundou", null, strUserName, strNum, strProductId);
	}

	public static String RechageByRedeemCards(String strUserName, String strPassword, String strCode, String strCityId) {
		return callServer("RechageByRedeemCards", null, strUserName, strPassword, strCode, strCityId);
	}

	public static String RecordLoginStatus(String strUserName, String strServer, String strStatus) {
		return callServer("RecordLoginStatus", null, strUserName, strServer, strStatus);
	}

	public static String resetPassword(String strNewPwd, String strConfirmPwd, String strPhone, String strKey) {
		return callServer("resetPassword", null, strNewPwd, strConfirmPwd, strPhone, strKey);
	}

	public static String restartSystem(Context context, String strIndiesId) {
		return callServer("restartSystem", context, strIndiesId);
	}

	/**
	 * Uploads the crash text; once the server has it, pref crash_msg is cleared so it is sent once.
	 */
	public static void StatisticCrash(String strCrashMsg, Context context) {
		// The crash text goes as arg0, together with the stored credentials.
		String strResult = callServer("StatisticCrash", context, strCrashMsg);
		Log.d("BY", "StatisticCrash-->" + strResult);
		// Any non-empty body counts as received. On "" the text stays in crash_msg and can be sent
		// again on a later call.
		if (!strResult.equals("")) {
			SaveInfo.saveStringInfo("crash_msg", "", context);
		}
	}

	public static String statisticsLauncherAd(String strUserName, String strAdId, String strType) {
		return callServer("statisticsLauncherAd", null, strUserName, strAdId, strType);
	}

	public static String systemOptimization(String strUserName, String strServer, String strWebPort) {
		return callServer("systemOptimization", null, strUserName, strServer, strWebPort);
	}

	public static String systemReset(String strUserName, String strServer, String strWebPort) {
		return callServer("systemReset", null, strUserName, strServer, strWebPort);
	}

	public static String systemResetHaohua(Context context, String strIndiesId) {
		return callServer("systemResetHaohua", context, strIndiesId);
	}

	public static String temporaryQueue(String strUserName) {
		return callServer("temporaryQueue", null, strUserName);
	}

	public static String userMobRegister(String strUserName, String strPassword, String strPhone, String strCode) {
		return callServer("userMobRegister", null, strUserName, strPassword, strPhone, strCode);
	}

	public static String vdiBoot(Context context, String strIndiesId) {
		return callServer("vdiBoot", context, strIndiesId);
	}

	/* ---------------- asynchronous calls ---------------- */

	// userLogin on a new thread; the reply goes to the handler as what=22
	public static void loginThread(final String strUserName, final String strPassword, final String strChannelId,
			final Handler handler, Context context) {
		// post blocks, so it runs on a new thread; the handler receives what=22 with obj set to
		// the body, or "" on failure.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendResult(handler, 22, userLogin(strUserName, strPassword, strChannelId));
			}
		}).start();
	}

	// the display texts (JSON) as what=64, for saveTextValue
	public static void getTextValue(final Context context, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// obj is the raw body or ""; saveTextValue needs it parsed into a JSONObject
				// first.
				sendResult(handler, 64, callServer("getTextValue", context));
			}
		}).start();
	}

	// the user's yundou balance {"ext":"<int>"} as what=32
	public static void getPoint(final Handler handler, final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendResult(handler, 32, callServer("getPoint", context));
			}
		}).start();
	}

	/**
	 * The message is delivered on the handler's own looper, so handleMessage runs on the thread
	 * that owns the handler, not on this worker thread.
	 */
	private static void sendResult(Handler handler, int nWhat, String strResult) {
		Message msg = handler.obtainMessage();
		msg.what = nWhat;
		msg.obj = strResult;
		handler.sendMessage(msg);
	}

	/**
	 * Asks the server for the purchase page of a new package ("all"), a VOI renewal ("vipset",
	 * productCode, cid) or a VDI renewal ("subset", indiesId) and opens it. Reply {"url": ...}.
	 */
	public static void buyOrRenewal(final String strType, final String strProductCode, final String strCid,
			final Context context) {
		// Bound to the main looper so that starting the activity and showing the error dialog both
		// happen on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The three values go as arg0..arg2 with the stored credentials; a null product
				// code or cid is sent as "".
				final String strResult = callServer("buyOrRenewal", context, strType, strProductCode, strCid);
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							Intent intent = new Intent(context, WebViewActivity.class);
							// A failed call returns "", which fails JSON parsing just like a reply
							// without url, so both cases show the server-busy dialog.
							intent.putExtra("url", new JSONObject(strResult).getString("url"));
							// "get" makes WebViewActivity load the URL instead of posting to it.
							intent.putExtra("action", "get");
							context.startActivity(intent);
						} catch (JSONException e) {
							showDialog(context, context.getString(R.string.dlg_error_server_busy));
						}
					}
				});
			}
		}).start();
	}

	/* ---------------- replies ---------------- */

	/**
	 * The packages of a userLogin reply ("voi" and "vdi" arrays), one per element; also saves the
	 * trial account ("testaccount"). "", "CO103" or bad JSON give an empty list.
	 */
	public static ArrayList<CloudPackage> cloudPkgsSave(String strLoginResult, Context context) {
		// The result lists every VOI package first and then every VDI package; each CloudPackage
		// holds exactly one of the two.
		ArrayList<CloudPackage> cloudPkgs = new ArrayList<CloudPackage>();
		try {
			// "" or a code string such as CO103 is not a JSON object, so parsing throws here and
			// the empty list is returned.
			JSONObject jsonObject = new JSONObject(strLoginResult);

			JSONArray voiArray = jsonObject.optJSONArray("voi");
			// A missing array comes back as null from optJSONArray and the loop is skipped; a
			// missing field becomes "" through optString.
			for (int i = 0; voiArray != null && i < voiArray.length(); i++) {
				JSONObject voi = voiArray.getJSONObject(i);
				VOIPackage voiPkg = new VOIPackage();
				voiPkg.setStrUseName(voi.optString("UseName"));
				voiPkg.setStrPassword(voi.optString("Password"));
				voiPkg.setStrSerIP(voi.optString("SerIP"));
				voiPkg.setStrWebPort(voi.optString("WebPort"));
				voiPkg.setStrCaption(voi.optString("Caption"));
				voiPkg.setStrVipVersionName(voi.optString("VipVersionName"));
				voiPkg.setStrUseTime(voi.optString("UseTime"));
				voiPkg.setStrConfig(voi.optString("Config"));
				voiPkg.setStrProductCode(voi.optString("ProductCode"));
				voiPkg.setStrCid(voi.optString("Cid"));
				voiPkg.setStrRegion(voi.optString("Region"));
				voiPkg.setStrRegTime(voi.optString("RegTime"));
				voiPkg.setStrEndTime(voi.optString("EndTime"));
				voiPkg.setStrState(voi.optString("State"));
				voiPkg.setStrDeleted(voi.optString("Deleted"));
				CloudPackage cloudPkg = new CloudPackage();
				cloudPkg.setVoiPackage(voiPkg);
				cloudPkgs.add(cloudPkg);
			}

			JSONArray vdiArray = jsonObject.optJSONArray("vdi");
			for (int i = 0; vdiArray != null && i < vdiArray.length(); i++) {
				// VDI entries use their own field names, such as LoginName and Serip instead of
				// UseName and SerIP.
				JSONObject vdi = vdiArray.getJSONObject(i);
				VDIPackage vdiPkg = new VDIPackage();
				vdiPkg.setStrLoginName(vdi.optString("LoginName"));
				vdiPkg.setStrLoginPwd(vdi.optString("LoginPwd"));
				vdiPkg.setStrSerip(vdi.optString("Serip"));
				vdiPkg.setStrIndiesId(vdi.optString("IndiesId"));
				vdiPkg.setStrCaption(vdi.optString("Caption"));
				vdiPkg.setStrVipVersionName(vdi.optString("VipVersionName"));
				vdiPkg.setStrUseTime(vdi.optString("UseTime"));
				vdiPkg.setStrConfig(vdi.optString("Config"));
				vdiPkg.setStrRegion(vdi.optString("Region"));
				vdiPkg.setStrCtime(vdi.optString("Ctime"));
				vdiPkg.setStrEtime(vdi.optString("Etime"));
				vdiPkg.setStrState(vdi.optString("State"));
				CloudPackage cloudPkg = new CloudPackage();
				cloudPkg.setVdiPackage(vdiPkg);
				cloudPkgs.add(cloudPkg);
			}

			JSONObject testAccount = jsonObject.optJSONObject("testaccount");
			// The trial-account prefs are overwritten only when the object is present; otherwise
			// the earlier values stay.
			if (testAccount != null) {
				SaveInfo.saveStringInfo("test_package_name", testAccount.optString("package_name"), context);
				SaveInfo.saveStringInfo("testAccountHave", testAccount.optString("have"), context);
				SaveInfo.saveStringInfo("testAccountName", testAccount.optString("name"), context);
				SaveInfo.saveStringInfo("testAccountServer", testAccount.optString("server"), context);
				SaveInfo.saveStringInfo("testAccountWebport", testAccount.optString("webport"), context);
			}
		} catch (JSONException e) {
			// A bad element stops parsing here: the packages added so far are returned, and later
			// ones, along with the trial account, are skipped.
			Log.d("BY", "cloudPkgsSave-->e = " + e.getMessage());
		}
		return cloudPkgs;
	}

	/**
	 * Appends the entries of a getFilesInfo / getMyFilesInfo reply, folders first. Root lists
	 * (bDirList) give the trays: filetype 5 tray, 6 share. Content lists: 9 folder, 7 music,
	 * 8 video, 10 zip, 11 other files. action is "3" (open as folder) for folders, "" for files.
	 */
	public static void handlerFilesInfo(List<Map<String, Object>> listFiles, String strFilesInfo,
			boolean bDirList, Context context) {
		try {
			// The reply must be a JSON array; anything else, including "", leaves listFiles
			// unchanged.
			JSONArray jsonArray = new JSONArray(strFilesInfo);
			// Files are held back here and appended after the loop, so folders or trays come first
			// while each group keeps the server's order.
			List<Map<String, Object>> listOthers = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonFile = jsonArray.getJSONObject(i);
				// getString throws for an entry without name or path. That aborts the loop:
				// folders already added stay in listFiles, and the held-back files are dropped.
				String strName = jsonFile.getString("name");
				boolean bIsDir = jsonFile.optBoolean("isdir");
				String strFileType;
				// In root lists, isdir is ignored and kind decides: share gives 6, anything else
				// 5. In content lists the checks run in order, so a folder named a.mp4 is still 9.
				if (bDirList) {
					strFileType = jsonFile.optString("kind").equals("share") ? "6" : "5";
				} else if (bIsDir) {
					strFileType = "9";
				} else if (isVideoFile(strName)) {
					strFileType = "8";
				} else if (MUSIC_EXTS.contains(getExtension(strName))) {
					strFileType = "7";
				} else if (ZIP_EXTS.contains(getExtension(strName))) {
					strFileType = "10";
				} else {
					strFileType = "11";
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("filename", strName);
				map.put("fileinputdir", jsonFile.getString("path"));
				map.put("filetype", strFileType);
				// Folders and trays get no size; a 1536-byte file gets "1.5KB".
				map.put("filesize", bIsDir || bDirList ? "" : getFileSize(jsonFile.optLong("size")));
				map.put("action", bIsDir || bDirList ? "3" : "");
				map.put("filetime", jsonFile.optString("time"));
				if (bIsDir || bDirList) {
					listFiles.add(map);
				} else {
					listOthers.add(map);
				}
			}
			listFiles.addAll(listOthers);
		} catch (JSONException e) {
			Log.d("BY", "handlerFilesInfo-->e = " + e.getMessage());
		}
	}

	// the home screen's display texts
	public static void saveTextValue(Context context, JSONObject jsonObject) throws JSONException {
		// getString throws when a key is missing, so the first value may already be saved when the
		// second one fails.
		SaveInfo.saveStringInfo("valueMainBottomTips", jsonObject.getString("main_bottom_tips"), context);
		SaveInfo.saveStringInfo("valueMainTestNoServer", jsonObject.getString("main_test_no_server"), context);
	}

	/* ---------------- local helpers ---------------- */

	// undoes the password cipher: Base64 of (UTF-8 password XOR the repeating key)
	public static String decryptionWithKey(String strEncrypted) {
		// An invalid Base64 string makes decode throw IllegalArgumentException. Because XOR undoes
		// itself, the same loop also produces the cipher from plain bytes.
		byte[] data = Base64.decode(strEncrypted, Base64.DEFAULT);
		byte[] key = CIPHER_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			// The key repeats by index modulo its length, so data byte 16 uses key byte 0 again.
			data[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	// lowercase hex MD5 of the UTF-8 text
	public static String MD5(String strText) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(strText.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, so the 16-byte digest gives a
				// 32-character string.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// token sent with the SMS requests: MD5 of today's date (yyyyMMdd) and the cipher key
	public static String getVerifyAuth() {
		// Only the date goes into the hash, so the token changes once a day at local midnight.
		return MD5(new SimpleDateFormat("yyyyMMdd").format(new Date()) + CIPHER_KEY);
	}

	// a new random key for one WeChat QR login
	public static String getWeixinLoginKey(Context context) {
		// The context is not used. The key mixes a random UUID with the current time, hashed to 32
		// hex characters.
		return MD5(UUID.randomUUID().toString() + System.currentTimeMillis());
	}

	public static boolean isStringInList(Map<String, Object> user, List<Map<String, Object>> users) {
		for (Map<String, Object> map : users) {
			// Matches on the username entry only; an entry in the list without username makes this
			// throw NullPointerException.
			if (map.get("username").equals(user.get("username"))) {
				return true;
			}
		}
		return false;
	}

	// replaces the entry of the same user and moves it to the top
	public static List<Map<String, Object>> updateToFirstString(Map<String, Object> user,
			List<Map<String, Object>> users) {
		// Removes at most the first match, then inserts the new map at index 0; with no match it
		// only prepends. The list is changed in place and also returned.
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).get("username").equals(user.get("username"))) {
				users.remove(i);
				break;
			}
		}
		users.add(0, user);
		return users;
	}

	// the newest user goes to the top
	public static List<Map<String, Object>> addUser(Map<String, Object> user, List<Map<String, Object>> users) {
		// Unlike updateToFirstString, it does not look for an existing entry, so adding the same
		// user twice gives two entries.
		users.add(0, user);
		return users;
	}

	// <filesDir>/data.rdp for the RDP client
	public static void makeRdpFile(Context context, String strUserName, String strPassword, String strServer,
			String strPort) {
		// Each setting is one CRLF-ended name:s:value line.
		String strRdp = "full address:s:" + strServer + ":" + strPort + "\r\n"
				+ "username:s:" + strUserName + "\r\n"
				+ "password:s:" + strPassword + "\r\n";
		try {
			// Overwrites any earlier data.rdp. getRdpIntent points at this same path, so this must
			// run before connRemote.
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "data.rdp"));
			out.write(strRdp.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e("BY", "makeRdpFile-->e = " + e.getMessage());
		}
	}

	private static Intent getRdpIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The custom MIME type limits matches to apps that register for it, so the query in
		// isZuJianInstalled finds only such clients.
		intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir(), "data.rdp")), "application/dlrdp");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// whether an RDP client handles data.rdp
	public static boolean isZuJianInstalled(Context context) {
		// True when at least one activity matches the file URI with that type.
		return !context.getPackageManager().queryIntentActivities(getRdpIntent(context), 0).isEmpty();
	}

	// hands data.rdp to the RDP client; throws when none is installed
	public static void connRemote(Context context) {
		if (!isZuJianInstalled(context)) {
			// Uses the same exception type that startActivity raises when nothing matches, so
			// callers catch one type either way.
			throw new ActivityNotFoundException("no RDP client");
		}
		context.startActivity(getRdpIntent(context));
	}

	public static Intent installAPKIntent(Context context, String strApkPath) {
		File file = new File(strApkPath);
		// the installer must be able to read a file of the app's own folder
		if (strApkPath.startsWith(context.getFilesDir().getAbsolutePath())) {
			file.setReadable(true, false);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		return intent;
	}

	public static String getVersion(Context context, String strPackage) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(strPackage, 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not installed reports version name "0", and getVersionCode below
			// reports 0.
			return "0";
		}
	}

	public static int getVersionCode(Context context, String strPackage) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(strPackage, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// e.g. 512B, 3.4KB, 1.2MB, 2.0GB
	public static String getFileSize(long lSize) {
		DecimalFormat df = new DecimalFormat("0.0");
		// Ranges step by powers of 1024 and show one decimal. For example, 1 048 575 bytes shows
		// as 1024.0KB, because rounding happens after the range check.
		if (lSize < 1024) {
			return lSize + "B";
		} else if (lSize < 1024 * 1024) {
			return df.format(lSize / 1024.0) + "KB";
		} else if (lSize < 1024 * 1024 * 1024) {
			return df.format(lSize / (1024.0 * 1024)) + "MB";
		}
		return df.format(lSize / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getExtension(String strFileName) {
		int nDot = strFileName.lastIndexOf('.');
		// Takes the text after the last dot, lowercased. A name without a dot gives "", and
		// a.tar.gz gives gz.
		return nDot < 0 ? "" : strFileName.substring(nDot + 1).toLowerCase();
	}

	public static boolean isVideoFile(String strFileName) {
		return VIDEO_EXTS.contains(getExtension(strFileName));
	}

	private static String getMimeType(String strFileName) {
		String strExt = getExtension(strFileName);
		if (VIDEO_EXTS.contains(strExt)) {
			return "video/*";
		} else if (MUSIC_EXTS.contains(strExt)) {
			return "audio/*";
		} else if (IMAGE_EXTS.contains(strExt)) {
			return "image/*";
		} else if (strExt.equals("txt")) {
			return "text/plain";
		} else if (strExt.equals("htm") || strExt.equals("html")) {
			return "text/html";
		} else if (strExt.equals("pdf")) {
			return "application/pdf";
		} else if (strExt.equals("doc") || strExt.equals("docx")) {
			return "application/msword";
		} else if (strExt.equals("xls") || strExt.equals("xlsx")) {
			return "application/vnd.ms-excel";
		} else if (strExt.equals("ppt") || strExt.equals("pptx")) {
			return "application/vnd.ms-powerpoint";
		} else if (strExt.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (ZIP_EXTS.contains(strExt)) {
			return "application/zip";
		}
		return "*/*";
	}

	// opens a downloaded file with an app for its type
	public static void openFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		try {
			// When no app handles the type, the exception is caught and a toast is shown instead.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(context, context.getString(R.string.dlg_no_tools_open_file));
		}
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static void initScreenSize(Activity activity) {
		Point size = getScreenSize(activity);
		// Stores the size from the current display metrics in the shared Constants fields.
		Constants.SCREEN_WIDTH = size.x;
		Constants.SCREEN_HEIGHT = size.y;
	}

	public static Bitmap toAppointSize(Bitmap bitmap, int nWidth, int nHeight) {
		return Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int nPixels) {
		// Draws a rounded rectangle as a mask, then SRC_IN keeps the source bitmap only where the
		// mask is opaque, which leaves the corners transparent; nPixels is the corner radius on
		// both axes.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), nPixels, nPixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/* ---------------- dialogs and toasts ---------------- */

	public static void showToast(Context context, String strMsg) {
		Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
	}

	public static void showDialog(Context context, String strMsg) {
		// A null intent makes the single button only close the dialog.
		showTextButtonDialog(context, strMsg, context.getString(R.string.dlg_confirm), null);
	}

	// the install button leads to the plug-in apps screen
	public static void showInstallRDPDialog(Context context) {
		showTextButtonDialog(context, context.getString(R.string.cloudpkg_screen_install_zujian_hit),
				context.getString(R.string.dlg_install), new Intent(context, ToolsActivity.class));
	}

	// a pushed buy prompt; the button leads to the shop
	public static void showBuyDialog(Context context, String strContent) {
		showTextButtonDialog(context, strContent, context.getString(R.string.dlg_go_shop),
				new Intent(context, ShopActivity.class));
	}

	/**
	 * One-button message dialog (dlg_text_button). The button closes it and starts the intent, if
	 * any; the close icon only closes it.
	 */
	private static void showTextButtonDialog(final Context context, String strMsg, String strButton,
			final Intent intent) {
		final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_text_button, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
		ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		Button btnConfirm = (Button) view.findViewById(R.id.dlg_button);
		tvMessage.setText(strMsg);
		btnConfirm.setText(strButton);

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		});

		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Focus goes to the button so the first OK key press triggers it.
		btnConfirm.requestFocus();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// Neither BACK nor a touch outside closes it, so only the button or the close icon
		// dismisses the dialog.
		dialog.setCancelable(false);
		dialog.show();
	}

	// an unshown loading dialog that BACK does not close
	public static Dialog getProgressDialog(Context context, String strMsg) {
		return createLoadingDialog(context, strMsg, false);
	}

	// an unshown loading dialog that BACK closes
	public static Dialog getProgressDialogCancle(Context context, String strMsg) {
		return createLoadingDialog(context, strMsg, true);
	}

	private static Dialog createLoadingDialog(Context context, String strMsg, boolean bCancelable) {
		Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_common_loading, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
		tvMessage.setText(strMsg);
		// The spinner animation starts when the dialog is built, before the caller shows it.
		view.findViewById(R.id.img).startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// Returned unshown; callers show and dismiss it themselves.
		dialog.setCancelable(bCancelable);
		return dialog;
	}
}
