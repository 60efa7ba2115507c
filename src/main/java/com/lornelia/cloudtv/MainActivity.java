/*
 * Main menu screen of a TV client: onCreate builds three fragment tabs, wires the account header
 * views, starts a one-second timer that broadcasts a network action, and registers a receiver for
 * account broadcasts. It then checks for an app update and either logs in with stored credentials
 * or shows the login dialog. Background work reports back through the one Handler field, whose
 * cases update login state, fetched text values, update prompts and APK download progress. While
 * bMust is set, each onResume re-runs the update check. onDestroy unregisters the receiver,
 * cancels the timer and nulls the handler, so the update thread copies the field and checks it for
 * null before posting.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornelia.cloudtv.fragment.FragmentCenter;
import com.lornelia.cloudtv.fragment.FragmentMain;
import com.lornelia.cloudtv.fragment.FragmentSetting;
import com.lornelia.entities.PushMessage;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.HeadPortrait;
import com.lornelia.utils.Log;
import com.lornelia.utils.LogWriter;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.LoginDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.view.TvTabHost;

public class MainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Set only when the server marks the pending update as mandatory; a failed download, a
     * signature mismatch or an unusable response clears it, and onResume then stops re-checking.
     */
    private boolean bMust = false;

    private ImageView imgHeadPortrait;
    private TextView tvUserName, tvPCState, tvServerAddr, tvBottomTips;
    private RelativeLayout rltlytHelp;

    /**
     * Decoded download path from the last successful update response; both update dialogs start
     * the download from this value.
     */
    private String strAPKUpdateURL = "";
    private String strUpdateMsg = "";
    IntentFilter changeAccountFilter;
    /**
     * Replaced each time a download starts, so the handler's progress and failure cases act on the
     * most recent progress dialog.
     */
    Dialog dialgUpdate;
    ProgressBar progressBar;

    TvTabHost tth_container;

    //切换账户广播通知
    BroadcastReceiver changeAccountRecerver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string; the four actions handled here are exactly those
            // added to the filter in onCreate.
            Log.d("JP", "recevier brodcast:" + intent.getAction());
            if (intent.getAction().equals("com.lornelia.tvpc.changeaccount")) {
                // Clearing strLoginFrom leaves the login dialog with no follow-up destination once
                // it succeeds.
                Constants.strLoginFrom = "";
                new LoginDialog(MainActivity.this).showLoginDialog();
            } else if (intent.getAction().equals("com.lornelia.tvpc.loginsuccess")) {
                // After a login, the header is redrawn, and the server address is refreshed only
                // when the network is connected.
                setMenuAccountView();
                if (NetWorkInfo.isNetworkConnected(context)) {
                    if (SaveInfo.getStringValue("rdp_server", MainActivity.this) != null) {
                        tvServerAddr.setText(SaveInfo.getStringValue("rdp_server",
                                MainActivity.this));
                    }
                }
            } else if (intent.getAction().equals("com.lornelia.tvpc.handlerdifferent")) {
                // strLoginFrom is set by onClick before it shows the login dialog, so this resumes
                // what the user was doing: "system_info" opens the message list, while
                // "login_please" continues nowhere.
                if (Constants.strLoginFrom.equals("system_info")) {
                    Intent msgIntent = new Intent(MainActivity.this, SystemMsgActivity.class);
                    MainActivity.this.startActivity(msgIntent);
                } else if (Constants.strLoginFrom.equals("login_please")) {

                }
            } else if (intent.getAction().equals("com.lornelia.tvpc.getheadportrait")) {

                HeadPortrait.setHeadPortrait(MainActivity.this, imgHeadPortrait);
            }
        }
    };

    /**
     * Runs on the main thread and dispatches on msg.what, so worker threads can report results
     * that change views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Result of the update-check thread in checkUpdate: a JSON string, or null or
                // empty when nothing came back.
                case 7: {
                    String strResult = (String) msg.obj;
                    handlerUpdateReuslt(strResult);
                }
                break;
                // arg1 is read as a download percentage; only the value 100 ends the download and
                // moves on to installation.
                case 9:
                    if (progressBar != null) {
                        progressBar.setProgress(msg.arg1);
                    }
                    if (msg.arg1 == 100) {
                        dialgUpdate.dismiss();
                        String strApkPath = getFilesDir().getAbsolutePath() + File.separator
                                + "DL_CLOUD_COMPUTER.apk";
                        // The APK is installed only if it carries this app's package name and
                        // signatures; otherwise the file is deleted and bMust is cleared, so
                        // onResume does not force the same download again.
                        if (hasSameSignature(strApkPath)) {
                            MainActivity.this.startActivity(DLUtils.installAPKIntent(MainActivity.this,
                                    strApkPath));
                        } else {
                            new File(strApkPath).delete();
                            bMust = false;
                            DLUtils.showDialog(MainActivity.this, getResources().getString(
                                    R.string.about_screen_dlg_download_failed));
                        }
                    }
                    break;
                // Download failure: the progress dialog closes if one exists, the mandatory flag
                // is dropped and an error dialog is shown.
                case 10:
                    if (dialgUpdate != null) {
                        dialgUpdate.dismiss();
                    }
                    bMust = false;
                    DLUtils.showDialog(MainActivity.this, getResources().getString(
                            R.string.about_screen_dlg_download_failed));
                    break;
                // Login response: an empty string, or a response containing "CO103", leaves the
                // user logged out. Any other response copies the stored credentials into
                // Constants, saves the packages from the response and redraws the header.
                case 22: {
                    String strAccountLogin = (String) msg.obj;
                    if(!strAccountLogin.equals("")){
                        if(strAccountLogin.contains("CO103")){

                            Constants.bLogin = false;
                        }else{
                            Constants.bLogin = true;
                            Constants.userName = SaveInfo.getStringValue("user_name", MainActivity.this);
                            Constants.userPwd = SaveInfo.getStringValue("password", MainActivity.this);
                            DLUtils.cloudPkgsSave(strAccountLogin, MainActivity.this);
                            setMenuAccountView();
                        }
                    }else{
                        Constants.bLogin = false;
                    }
                }
                break;
                case 64: {
                    // A null payload becomes "", which handlerGetValue ignores.
                    String s = null == msg.obj ? "" : msg.obj.toString();
                    handlerGetValue(s);
                }
                break;
                default:
                    break;

            }
        }

        ;
    };

    /**
     * Returns true only when the archive parses, has at least one signature, declares this
     * package's name, and its signature array equals the installed one element by element in the
     * same order; a missing package also yields false.
     */
    private boolean hasSameSignature(String strApkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(strApkPath,
                    PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || archiveInfo.signatures.length == 0 || installedInfo.signatures == null) {
                return false;
            }
            if (!getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void setMenuAccountView() {

        // The listener only recolors while the view shows the login prompt: white when focused,
        // gray when not. A logged-in user name keeps its color.
        tvUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (tvUserName.getText().toString()
                        .equals(getString(R.string.menuscreen_login_please))) {
                    if (hasFocus) {
                        tvUserName
                                .setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tvUserName
                                .setTextColor(getResources().getColor(R.color.gray_menu));
                    }
                }
            }
        });
        Log.d("BY", "setMenuAccountView-->Constants.bLogin = " + Constants.bLogin);
        // Logged in: the name is not focusable and shows the stored user name, and the server
        // address and the state line become visible.
        if (Constants.bLogin) {
            tvUserName.setFocusable(false);
            tvUserName.setFocusableInTouchMode(false);

            tvUserName.setTextColor(getResources().getColor(R.color.white));
            tvUserName.setText(SaveInfo.getStringValue("user_name", this));

            if (SaveInfo.getStringValue("rdp_server", this) != null) {
                tvServerAddr.setText(SaveInfo.getStringValue("rdp_server", this));
            }
            tvServerAddr.setVisibility(View.VISIBLE);
            tvPCState.setVisibility(View.VISIBLE);

            String strState = SaveInfo.getStringValue("intivating_state", this);
            // The stored state maps to a label: "2" or "4" show the expired-time text, "0" shows
            // the inactive text, and any other value shows nothing.
            if (strState.equals("2") || strState.equals("4")) {
                tvPCState.setText(getResources().getString(R.string.menuscreen_pass_time));
            } else if (strState.equals("0")) {
                tvPCState.setText(getResources().getString(R.string.account_info_screen_inactive));
            } else {
                tvPCState.setText("");
            }
        } else {
            // Logged out: the prompt takes focus so the remote's D-pad lands on it, and the
            // address and state rows are hidden.
            tvUserName.setFocusable(true);
            tvUserName.setFocusableInTouchMode(true);
            tvUserName.requestFocus();
            tvUserName.setTextColor(getResources().getColor(R.color.gray_inactive));
            tvUserName.setText(getResources().getString(R.string.menuscreen_login_please));
            tvServerAddr.setVisibility(View.INVISIBLE);
            tvPCState.setVisibility(View.GONE);
        }
        HeadPortrait.setHeadPortrait(this, imgHeadPortrait);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitle();
        loadFrag();
        // Requests the text values; the reply comes back as message 64.
        DLUtils.getTextValue(this, handler);

        timer = new Timer();
        // The first run comes after 1000 ms, then one runs every 1000 ms, on the Timer's own
        // thread; onDestroy cancels it.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                Intent intent = new Intent("com.lornelia.tvpc.network");
                MainActivity.this.sendBroadcast(intent);
            }
        }, 1000, 1000);

        rltlytHelp = (RelativeLayout) findViewById(R.id.menuscreen_id_help_rltlyt);
        rltlytHelp.setOnClickListener(this);
        findViewById(R.id.menuscreen_id_system_msg).setOnClickListener(this);

        changeAccountFilter = new IntentFilter("com.lornelia.tvpc.changeaccount");
        changeAccountFilter.addAction("com.lornelia.tvpc.handlerdifferent");
        changeAccountFilter.addAction("com.lornelia.tvpc.loginsuccess");
        changeAccountFilter.addAction("com.lornelia.tvpc.getheadportrait");
        registerReceiver(changeAccountRecerver, changeAccountFilter);

        imgHeadPortrait = (ImageView) findViewById(R.id.menuscreen_id_head_portrait);
        tvUserName = (TextView) findViewById(R.id.menuscreen_id_user_name);
        tvPCState = (TextView) findViewById(R.id.menuscreen_id_login_state);
        tvServerAddr = (TextView) findViewById(R.id.menuscreen_id_server_addr);
        tvBottomTips = (TextView) findViewById(R.id.menuscreen_id_tips);
        // Shows the cached tip at once; handlerGetValue replaces it when fresh values arrive.
        tvBottomTips.setText(SaveInfo.getStringValue("valueMainBottomTips", this));

        tvUserName.setOnClickListener(this);
        imgHeadPortrait.setOnClickListener(this);

        tvPCState.setVisibility(View.GONE);

        checkUpdate();

        SaveInfo.getStringValue("password", this);
        String strRemPwd = SaveInfo.getStringValue("rem_password", this);

        // Logs in automatically only when rem_password is exactly "1"; the result arrives as
        // message 22. Otherwise the login dialog opens with no follow-up destination.
        if (strRemPwd != null && strRemPwd.equals("1")) {
            DLUtils.loginThread(SaveInfo.getStringValue("user_name", this), SaveInfo.getStringValue("password", this), SaveInfo.getStringValue("channel_id", this), handler, this);
        } else {
            Constants.strLoginFrom = "";
            new LoginDialog(this).showLoginDialog();
        }
        addFirstMsg();
        // Loads push messages for the stored push tag.
        SaveMsg.getPushMessage(SaveInfo.getStringValue("push_tag", this), this);

    }

    /**
     * Parses the reply as JSON, saves it through saveTextValue, then rereads valueMainBottomTips
     * so the tip shows the saved value; on a parse error the tip stays unchanged.
     */
    private void handlerGetValue(String strRes){
        Log.d("BY", "MainActivity-->getValue = " + strRes);
        if (!strRes.equals("")) {

            try {
                JSONObject jsonObject = new JSONObject(strRes);
                DLUtils.saveTextValue(this, jsonObject);
                tvBottomTips.setText(SaveInfo.getStringValue("valueMainBottomTips", this));
            } catch (Exception e) {
                Log.d("BY", "E = " + e.getMessage());
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void addFirstMsg() {

        // Only an empty store (count 0) gets the welcome message: the count becomes 1 and the
        // message is saved at index 0 (count − 1) with action "web". A store that already holds
        // messages is left alone.
        SaveMsg.nMsgCount = SaveMsg.getMsgCount(this);
        if (SaveMsg.nMsgCount == 0) {
            SaveMsg.nMsgCount++;
            SaveMsg.saveMsgCount(SaveMsg.nMsgCount, this);
            PushMessage pushMessage = new PushMessage(getResources().getString(
                    R.string.activate_success_msg_prompt), new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss").format(new Date()), "0");
            pushMessage.setStrAction("web");
            pushMessage.setStrActionParam("http://forum.example/forum.php?mod=viewthread&tid=3753&extra=page%3D1");
            SaveMsg.savePushMessage(pushMessage, (SaveMsg.nMsgCount - 1), this);
        }

        try {

            // The current versionName is stored as both key and value the first time that version
            // runs, which marks the version as seen.
            String strVersion = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
            if (SaveInfo.getStringValue(strVersion, this).equals("")) {
                SaveInfo.saveStringInfo(strVersion, strVersion, this);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void checkUpdate() {

        // The last check time is kept as a millisecond string; an empty value leaves time at 0, so
        // a check always runs.
        String strCheckUpdateTime = SaveInfo.getStringValue("check_update_time", this);
        Long time = 0L;
        if (NetWorkInfo.isNetworkConnected(this)) {
            // 间隔时间为一周，一周检查一下版本跟新
            if (!strCheckUpdateTime.equals("")) {
                time = Long.parseLong(SaveInfo.getStringValue("check_update_time",
                        this));
            }
            // For example, a stored time of 1,000,000,000,000 and a current time of
            // 1,000,604,800,001 differ by 604,800,001, which is more than 604,800,000 (7 × 24 ×
            // 3600 × 1000), so the check runs. Within this class the time is written only when the
            // user cancels or closes the optional dialog.
            if (System.currentTimeMillis() - time > 604800000) {
                // The network call runs off the main thread; its result is sent back as message 7.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String strResult = DLUtils.isUpdateAPK(MainActivity.this);
                        Handler updateHandler = handler;// onDestroy may null the field meanwhile
                        if (updateHandler != null) {
                            Message msg = updateHandler.obtainMessage();
                            msg.obj = strResult;
                            msg.what = 7;
                            updateHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        }
    }

    private void handlerUpdateReuslt(String strResult) {

        Log.d("JP", "handlerUpdateReuslt-->strResult: " + strResult);
        // The bad-network toast appears only when the result is empty and there is no connection.
        // A non-empty result is parsed even when offline.
        if (strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(this)) {
            if (strResult != null && !strResult.equals("")) {

                try {
                    JSONObject jsonObject = new JSONObject(strResult);
                    // success must be the string "true". A missing key throws JSONException, which
                    // also clears bMust.
                    if (jsonObject.getString("success").equals("true")) {
                        String strPath = jsonObject.getString("path");
                        strUpdateMsg = jsonObject.getString("msg");
                        if (strPath != null && !strPath.equals("")) {
                            strPath = strPath.trim();
                        }
                        // The single-argument URLDecoder.decode uses the platform default charset;
                        // an empty path stays empty.
                        strAPKUpdateURL = URLDecoder.decode(strPath);
                        String strMust = jsonObject.getString("must");
                        String strUpdateMsg = jsonObject.getString("msg");
                        // must == "1" selects the dialog that cannot be dismissed; any other value
                        // gives the optional one.
                        if (strMust != null && strMust.equals("1")) {
                            bMust = true;
                            showMustUpdate(strUpdateMsg);
                        } else {
                            bMust = false;
                            showUpdate(strUpdateMsg);
                        }
                    } else {
                        bMust = false;
                    }
                } catch (JSONException e) {
                    bMust = false;
                    e.printStackTrace();
                }
            } else {
                bMust = false;
            }
        } else {
            bMust = false;
            DLUtils.showToast(this, getResources().getString(R.string.dlg_error_bad_network));
        }
    }

    /**
     * Optional update prompt that the back key and outside touches cannot close, so the user must
     * choose. Its text comes from the field strUpdateMsg set in handlerUpdateReuslt.
     */
    private void showUpdate(String strMsg) {

        final Dialog dialog = new Dialog(this, R.style.style_dlg_fillet);
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_update_apk, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);

        TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
        tvMsg.setText(strUpdateMsg);
        ImageView imgClose = (ImageView) view
                .findViewById(R.id.loginscreen_id_close);

        btnUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Opens a non-cancelable progress dialog and downloads into the app's files
                // directory; the thread reports through handler, which drives cases 9 and 10.
                dialgUpdate = new Dialog(MainActivity.this, R.style.style_dlg_fillet);
                View view = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.dlg_download_apk, null);
                dialgUpdate.setContentView(view);
                progressBar = (ProgressBar) view.findViewById(R.id.dlg_progress_bar);
                dialgUpdate.setCanceledOnTouchOutside(false);
                dialgUpdate.setCancelable(false);
                dialgUpdate.show();
                new DownLoadFileThread(strAPKUpdateURL, "DL_CLOUD_COMPUTER.apk",
                        getFilesDir().getAbsolutePath(), handler).start();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining stores the current time, which postpones the next check by a week
                // through checkUpdate's gate.
                SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis()
                        + "", MainActivity.this);
                dialog.dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SaveInfo.saveStringInfo("check_update_time", System.currentTimeMillis()
                        + "", MainActivity.this);
                dialog.dismiss();
            }
        });
        // Default focus goes to Update, so pressing OK on the remote accepts.
        btnUpdate.requestFocus();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Mandatory update prompt: the close icon is hidden, the only button starts the download, and
     * no check time is written on this path.
     */
    private void showMustUpdate(String strMsg) {

        final Dialog dialog = new Dialog(this, R.style.style_dlg_fillet);
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_text_button, null);

        TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        imgClose.setVisibility(View.GONE);

        tvMessage.setText(strMsg);
        Button btnConfirm = (Button) view.findViewById(R.id.dlg_button);
        btnConfirm.setText(getString(R.string.plug_ins_update));

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                dialgUpdate = new Dialog(MainActivity.this, R.style.style_dlg_fillet);
                View view = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.dlg_download_apk, null);
                dialgUpdate.setContentView(view);
                progressBar = (ProgressBar) view.findViewById(R.id.dlg_progress_bar);
                dialgUpdate.setCanceledOnTouchOutside(false);
                dialgUpdate.setCancelable(false);
                dialgUpdate.show();
                new DownLoadFileThread(strAPKUpdateURL, "DL_CLOUD_COMPUTER.apk",
                        getFilesDir().getAbsolutePath(), handler).start();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        // 友盟统计
        MobclickAgent.onResume(this);
        super.onResume();
        // Each return to this screen re-runs the check while a mandatory update is pending.
        if (bMust) {
            checkUpdate();
        }

    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Intent infoIntent;
        switch (v.getId()) {

            case R.id.menuscreen_id_system_msg:

                // A logged-out tap records "system_info" so that, after login, the
                // handlerdifferent broadcast opens the message list.
                if (!Constants.bLogin) {
                    Constants.strLoginFrom = "system_info";
                    new LoginDialog(this).showLoginDialog();
                } else {
                    intent = new Intent(this, SystemMsgActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.menuscreen_id_head_portrait:
                if (!Constants.bLogin) {
                    // The portrait also records "system_info", so logging in from here continues
                    // to the message list, not to InformationActivity.
                    Constants.strLoginFrom = "system_info";
                    new LoginDialog(this).showLoginDialog();
                } else {
                    Intent infomationIntent = new Intent(this, InformationActivity.class);
                    startActivity(infomationIntent);
                }

                break;
            case R.id.menuscreen_id_user_name:
                if (!Constants.bLogin) {
                    // "login_please" has no follow-up in the receiver, so logging in here only
                    // refreshes the header.
                    Constants.strLoginFrom = "login_please";
                    new LoginDialog(this).showLoginDialog();
                } else {
                    infoIntent = new Intent(this, InformationActivity.class);
                    startActivity(infoIntent);
                }
                break;
            // Help opens regardless of login state and passes the action "post" with a forum URL.
            case R.id.menuscreen_id_help_rltlyt:
                Intent intentHelpLayout = new Intent(this, WebViewActivity.class);
                intentHelpLayout.putExtra("action", "post");
                intentHelpLayout.putExtra("url","http://forum.example/forum.php?mod=viewthread&tid=9402&fromuid=2360");
                startActivity(intentHelpLayout);
                break;
            default:
                break;
        }
    }


    /**
     * Adds the pages in the order main, center, settings; the click listeners below map tab views
     * 0–2 to those same page indices, so both orders must stay in step.
     */
    private void loadFrag() {
        // 获取TabHost容器控件
        tth_container = (TvTabHost) findViewById(R.id.tth_container);
        // 绑定数据
        tth_container.addPage(getSupportFragmentManager(), new FragmentMain(), getString(R.string.main_screen_main));
        tth_container.addPage(getSupportFragmentManager(), new FragmentCenter(), getString(R.string.main_screen_center));
        tth_container.addPage(getSupportFragmentManager(), new FragmentSetting(), getString(R.string.main_screen_setting));
        // 创建视图
        tth_container.buildLayout();
        // 切换到第一个选项卡
        tth_container.setCurrentPage(0);
        // 第一个选项卡的点击事件
        tth_container.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tth_container.setCurrentPage(0);
            }
        });
        // 第二个选项卡的点击事件
        tth_container.getChildAt(1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tth_container.setCurrentPage(1);
            }
        });
        // 第三个选项卡的点击事件
        tth_container.getChildAt(2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tth_container.setCurrentPage(2);
            }
        });

    }

    @Override
    protected void onDestroy() {

        // Constants is static and outlives this activity, so without a remembered password the
        // login flag is reset here.
        super.onDestroy();


        unregisterReceiver(changeAccountRecerver);
        timer.cancel();
        if (!SaveInfo.getStringValue("rem_password", this).equals("1")) {
            Constants.bLogin = false;

        }
        // Pending update, download and login messages are dropped before the handler is nulled.
        // The update thread reads the field once and skips posting when it is null.
        handler.removeMessages(7);
        handler.removeMessages(9);
        handler.removeMessages(10);
        handler.removeMessages(22);

        handler = null;
        MobclickAgent.onProfileSignOff();
    }

    /**
     * Time of the last back press that showed the exit toast; its start value of 0 makes the first
     * press always show the toast.
     */
    long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 2000 ms exits. For example, a press at 10,000 ms followed by
            // one at 11,500 ms differ by 1,500 and exit; a second press at 12,500 ms shows the
            // toast again.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(MainActivity.this, "再按一次返回退出应用", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                // Before finishing, a kill broadcast goes out and the shared LogWriter is closed.
                Intent intent = new Intent("com.lornelia.kill");
                MainActivity.this.sendBroadcast(intent);

                finish();
                try {

                    if (LogWriter.mLogWriter != null) {
                        LogWriter.mLogWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    Timer timer;


}
