/*
 * Screen for two actions on the user's remote PC, optimization and reset, each confirmed in a
 * dialog and then run as a DLUtils call on a background thread. onCreate reads the stored user
 * name, server address and port, starts a background fetch of the remaining reset count, and
 * starts a login with the same handler. Worker threads report back by posting a Message with its
 * own what code to the handler field, so results are handled on the main thread. onDestroy clears
 * pending messages and nulls that field, and each worker checks it for null before posting.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人电脑管理界面
 *
 */
public class PCManagerActivity extends BaseActivity implements OnClickListener {

    // 优化布局
    private RelativeLayout imgSystemOptimization;

    // 重置布局
    private RelativeLayout imgSystemReset;

    // 对话框提示
    private Dialog dialogOptimizing;
    /**
     * Progress dialogs created when a request thread starts and dismissed by handOptimization or
     * handReset; each stays null until its first request.
     */
    private Dialog dialogReseting;

    // 用户昵称
    private String strUserName;

    // 服务器ip
    private String strServerAddr;

    // 端口号
    private String strPort;

    // 剩余还原次数
    private String strSurplusNum;

    /**
     * The three settings are read before getRestoreNum because it checks them for null and its
     * worker thread sends them to the server.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_manager);
        imgSystemOptimization = (RelativeLayout) findViewById(R.id.menuscreen_id_system_optimization_layout);
        imgSystemReset = (RelativeLayout) findViewById(R.id.menuscreen_id_system_reset_layout);
        imgSystemOptimization.setOnClickListener(this);
        imgSystemReset.setOnClickListener(this);

        // Gives the optimization entry initial focus, also when the device is in touch mode.
        imgSystemOptimization.requestFocus();
        imgSystemOptimization.requestFocusFromTouch();

        // 获取保存在sp中当前用户昵称
        strUserName = SaveInfo.getStringValue("user_name", PCManagerActivity.this);

        // 获取服务器地址
        strServerAddr = SaveInfo.getStringValue("rdp_server", PCManagerActivity.this);

        // 获取端口号
        strPort = SaveInfo.getStringValue("web_port", PCManagerActivity.this);

        // The count comes back later as what 25; a reset click before then finds strSurplusNum
        // null and only gets the server-busy toast.
        getRestoreNum();

        initView();

        // 设置题目
        tvTittle.setText(getString(R.string.pc_manager_screen_title));
        // Logs in again with the stored name, password and channel id; the handler is passed so
        // the reply can be posted back, and case 22 treats its message as the login result.
        DLUtils.loginThread(SaveInfo.getStringValue("user_name", PCManagerActivity.this),
                SaveInfo.getStringValue("password", PCManagerActivity.this),
                SaveInfo.getStringValue("channel_id", PCManagerActivity.this), handler, PCManagerActivity.this);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 22:
                    String strLoginResult = msg.obj.toString();
                    // An empty reply, or one containing "CO103", is not saved; anything else is
                    // passed to cloudPkgsSave.
                    if (!strLoginResult.equals("") && !strLoginResult.contains("CO103")) {
                        DLUtils.cloudPkgsSave(strLoginResult, PCManagerActivity.this);
                    }
                    break;
                case 23:
                    String strOptimizationResult = msg.obj.toString().trim();
                    handOptimization(strOptimizationResult);
                    break;
                case 24:
                    String strResetResult = msg.obj.toString().trim();
                    handReset(strResetResult);
                    break;
                case 25:
                    strSurplusNum = msg.obj.toString().trim();
                    Log.d("BY", "strSurplusNum = " + strSurplusNum);
                    // Any reply containing a minus sign, for example "-1", is stored as "0", so
                    // onClick treats it as no resets left.
                    if (strSurplusNum.contains("-")){
                        strSurplusNum = "0";
                    }
                    break;
                default:
                    break;

            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are removed before the field is nulled, so results already posted are
        // not handled after the screen is gone; workers that finish later see null and skip
        // posting.
        handler.removeMessages(23);
        handler.removeMessages(24);
        handler.removeMessages(25);
        handler.removeMessages(22);
        handler = null;
    }

    /**
     * Offline, only a toast is shown and strSurplusNum stays null; if any of the three settings is
     * missing, only a log line is written and no request is made.
     */
    private void getRestoreNum(){
        if (!NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
            DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.dlg_error_bad_network));
        } else if (strUserName != null && strServerAddr != null && strPort != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String strResult = DLUtils.getRestoreNum(strUserName, strServerAddr, strPort);
                    // The field is copied into a local so the null check and the send use the same
                    // reference even if onDestroy nulls the field in between.
                    Handler handler = PCManagerActivity.this.handler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 25;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            Log.d("BY", "strUserName or strServer or strPort is null");
        }
    }

    /**
     * 处理系统优化
     *
     * @param strResult
     */
    private void handOptimization(String strResult) {
        Log.d("BY", "optimization result : " + strResult);
        // The progress dialog is closed first, so it goes away whatever the reply turns out to be.
        if (dialogOptimizing != null && dialogOptimizing.isShowing()) {
            dialogOptimizing.dismiss();
        }

        // Because && binds before ||, parsing is tried when the reply is non-empty or when the
        // network is connected; an empty reply then fails to parse and ends in the server-busy
        // dialog.
        if (strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
            try {
                JSONObject jsonObject = new JSONObject(strResult);
                // getString returns the value as text, so a JSON boolean true and the string
                // "true" both count as success; a missing "success" key throws JSONException and
                // leads to the server-busy dialog.
                if (jsonObject.getString("success").equals("true")) {
                    final Dialog mDialog = new Dialog(PCManagerActivity.this, R.style.style_dlg_fillet);
                    View view = LayoutInflater.from(PCManagerActivity.this).inflate(R.layout.dlg_text_button_close, null);
                    TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
                    tvMessage.setText(getResources().getString(R.string.menuscreen_system_optimization_success));
                    ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
                    // The timer closes the success dialog after 5000 ms; the close icon closes it
                    // earlier and cancels the timer, so the scheduled task no longer runs.
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            t.cancel();

                        }
                    }, 5000);

                    imgClose.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            t.cancel();

                        }
                    });

                    mDialog.setContentView(view);
                    // With both flags false, back and outside touches do nothing, so only the
                    // close icon or the timer closes the dialog.
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setCancelable(false);
                    mDialog.show();
                } else {
                    // On failure the server's "msg" text is shown; if that key is missing too, the
                    // JSONException branch shows the server-busy dialog instead.
                    DLUtils.showDialog(PCManagerActivity.this, jsonObject.getString("msg"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                DLUtils.showDialog(PCManagerActivity.this, getResources().getString(R.string.dlg_error_server_busy));

            }
        } else {
            DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.dlg_error_bad_network));
        }

    }

    /**
     * 处理系统重置
     *
     * @param strResult
     */
    private void handReset(String strResult) {
        Log.d("BY", "PCManagerActivity-->Reset result : " + strResult);
        if (dialogReseting != null && dialogReseting.isShowing()) {
            dialogReseting.dismiss();
        }

        if (strResult != null && !strResult.equals("") || NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
            try {
                JSONObject jsonObject = new JSONObject(strResult);
                // The success value is kept in a local so it can be logged before the comparison;
                // everything else follows the same flow as handOptimization, with the reset texts.
                String strSuccess = jsonObject.getString("success");
                Log.d("BY", "PCManagerActivity-->reset result success: " + strSuccess);
                if (strSuccess.equals("true")) {
                    final Dialog mDialog = new Dialog(PCManagerActivity.this, R.style.style_dlg_fillet);
                    View view = LayoutInflater.from(PCManagerActivity.this).inflate(R.layout.dlg_text_button_close, null);
                    TextView tvMessage = (TextView) view.findViewById(R.id.dlg_message);
                    tvMessage.setText(getResources().getString(R.string.menuscreen_system_reset_success));
                    ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
                    // Same 5000 ms auto close as the optimization dialog; the close icon cancels
                    // it.
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            t.cancel();
                        }
                    }, 5000);

                    imgClose.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            t.cancel();

                        }
                    });

                    mDialog.setContentView(view);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setCancelable(false);
                    mDialog.show();
                } else {
                    DLUtils.showDialog(PCManagerActivity.this, jsonObject.getString("msg"));
                }
            } catch (JSONException e) {
                DLUtils.showDialog(PCManagerActivity.this, getResources().getString(R.string.dlg_error_server_busy));
                e.printStackTrace();
            }
        } else {
            DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.dlg_error_bad_network));
        }

    }

    /**
     * Reuses the dlg_update_apk layout as a confirm dialog by relabelling its buttons and message.
     * Confirm closes it, checks the network again, shows dialogOptimizing and starts a worker
     * whose reply is posted as what 23 and handled by handOptimization.
     */
    private void showSystemOptimization() {
        final Dialog dialog = new Dialog(PCManagerActivity.this, R.style.style_dlg_fillet);
        View view = LayoutInflater.from(PCManagerActivity.this).inflate(R.layout.dlg_update_apk, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
        btnUpdate.setText(getResources().getString(R.string.menuscreen_system_optimization_btn));
        btnCancel.setText(getResources().getString(R.string.menuscreen_system_cancle_btn));
        tvTextView.setText(getResources().getString(R.string.menuscreen_system_optimization));

        btnUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Checked again because the network may have dropped while the confirm dialog was
                // open.
                if (!NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
                    DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.dlg_error_bad_network));
                } else {
                    dialogOptimizing = DLUtils.getProgressDialog(PCManagerActivity.this, getResources().getString(R.string.menuscreen_system_dlg_optimization));
                    dialogOptimizing.show();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String strResult = DLUtils.systemOptimization(strUserName, strServerAddr,
                                    strPort);
                            Log.d("BY", "optimization strResult = " + strResult);
                            Handler handler = PCManagerActivity.this.handler;
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 23;
                                msg.obj = strResult;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        imgClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Initial focus goes to the confirm button.
        btnUpdate.requestFocus();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both entries check the network first and only show a toast when it is down.
        switch (v.getId()) {
            case R.id.menuscreen_id_system_optimization_layout: // 系统优化
                if (!NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
                    DLUtils.showToast(PCManagerActivity.this, getString(R.string.dlg_error_bad_network));
                } else {
                    showSystemOptimization();
                }
                break;

            case R.id.menuscreen_id_system_reset_layout: // 系统重置
                if (!NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
                    DLUtils.showToast(PCManagerActivity.this, getString(R.string.dlg_error_bad_network));
                } else {
                    // Three outcomes: a known count other than "0" opens the confirm dialog; "0",
                    // which also covers negative replies mapped in the handler, shows the
                    // cannot-reset dialog; null, meaning the count never arrived, shows the busy
                    // toast.
                    if (strSurplusNum != null && !strSurplusNum.equals("0")) {
                        showSystemReset();
                    }else if (strSurplusNum != null && strSurplusNum.equals("0")){
                        DLUtils.showDialog(PCManagerActivity.this,getResources().getString(R.string.menuscreen_system_cannot_reset));
                    }else {
                        DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.menuscreen_system_server_busy));
                    }
                }
                break;
        }
    }

    /**
     * Same confirm flow as showSystemOptimization, but the worker calls DLUtils.systemReset and
     * posts what 24 for handReset. strSurplusNum is not changed here; it is only set by the fetch
     * started in onCreate.
     */
    private void showSystemReset() {
        final Dialog dialog = new Dialog(PCManagerActivity.this, R.style.style_dlg_fillet);
        View view = LayoutInflater.from(PCManagerActivity.this).inflate(R.layout.dlg_update_apk, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
        TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        btnUpdate.setText(getResources().getString(R.string.menuscreen_system_reset_btn));
        btnCancel.setText(getResources().getString(R.string.menuscreen_system_cancle_btn));
        tvTextView.setText(getResources().getString(R.string.menuscreen_system_reset));

        btnUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!NetWorkInfo.isNetworkConnected(PCManagerActivity.this)) {
                    DLUtils.showToast(PCManagerActivity.this, getResources().getString(R.string.dlg_error_bad_network));
                } else {
                    // Kept in a field so handReset can dismiss it when the reply arrives.
                    dialogReseting = DLUtils.getProgressDialog(PCManagerActivity.this, getResources()
                            .getString(R.string.menuscreen_system_dlg_reset));
                    dialogReseting.show();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String strResult = DLUtils.systemReset(strUserName, strServerAddr, strPort);
                            Handler handler = PCManagerActivity.this.handler;
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 24;
                                msg.obj = strResult;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        imgClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnUpdate.requestFocus();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

}
