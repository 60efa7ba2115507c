/*
 * Shows the saved account: user name, avatar and a masked phone number, with a logout button that
 * opens SwitchUserActivity and a dialog that binds a phone by SMS verification code. Network calls
 * run on plain threads and report back through one Handler by message code: 3 for the code
 * request, 30 for binding, 17 for countdown ticks, plus 32 and 22, which it parses as points and
 * login results. onDestroy sets that handler field to null, and each thread copies it to a local
 * and posts only when it is non-null, so late results are dropped. The fields bResetPhoneInCount,
 * bResetPhoneIsRun and nResetPhoneTime are shared by the click listener, the ticker thread and the
 * handler to run a 60-step resend countdown.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.HeadPortrait;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends BaseActivity implements View.OnClickListener {

    ImageView imgHeadPortrait;
    TextView tvUserName;
    Button btnLoginOut;
    private View viewMemberInfo;
    private TextView tvUserNameT, tvPhone;
    Dialog dialogBindingPhone;
    private Button btnResetPhone;
    EditText edtPhoneNum, edtVerifyCode;
    TextView tvSendVerify;
    Dialog dialgUpdate;
    Dialog dialogLinking, dialogLoading;
    ProgressBar progressBar;
    /**
     * Holds the integer parsed from the "ext" field of a message-32 payload.
     */
    private int nYundou;

    /**
     * The filter registers four actions, but only the login-success and head-portrait actions do
     * anything here; the other two arrive and are ignored.
     */
    BroadcastReceiver changeAccountRecerver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("JP", "recevier brodcast:" + intent.getAction());
            if (intent.getAction().equals("com.lornelia.tvpc.loginsuccess")) {
                setMemberInfo();
            } else if (intent.getAction().equals("com.lornelia.tvpc.getheadportrait")) {
                HeadPortrait.setHeadPortrait(InformationActivity.this, imgHeadPortrait);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // Must run before setShowView, which uses viewMemberInfo assigned here.
        initMemberInfo();
        setShowView(0);
        IntentFilter changeAccountFilter = new IntentFilter("com.lornelia.tvpc.changeaccount");
        changeAccountFilter.addAction("com.lornelia.tvpc.handlerdifferent");
        changeAccountFilter.addAction("com.lornelia.tvpc.loginsuccess");
        changeAccountFilter.addAction("com.lornelia.tvpc.getheadportrait");
        // Registered here and unregistered in onDestroy.
        registerReceiver(changeAccountRecerver, changeAccountFilter);
        initView();
        tvTittle.setText(getString(R.string.information_screen_title));
        // Logs in again with the saved user name, password and channel id; the result comes back
        // through handler.
        DLUtils.loginThread(SaveInfo.getStringValue("user_name", this),
                SaveInfo.getStringValue("password", this),
                SaveInfo.getStringValue("channel_id", this), handler, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The point request is repeated each time the screen returns to the foreground.
        DLUtils.getPoint(handler, this);
    }

    private void handleYundou(String strYundou) {
        try {
            JSONObject jsonObject = new JSONObject(strYundou);
            // On a JSONException the trace is printed and nYundou keeps its previous value.
            nYundou = Integer.parseInt(jsonObject.getString("ext"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setShowView(int nViewShow) {
        // The argument is ignored; the member-info view is made visible in every case.
        viewMemberInfo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(changeAccountRecerver);
        if (dialogBindingPhone != null && dialogBindingPhone.isShowing()) {
            dialogBindingPhone.dismiss();
        }
        if (dialogLinking != null && dialogLinking.isShowing()) {
            dialogLinking.dismiss();
        }
        // Pending messages of each code are dropped, then the field is nulled; worker threads read
        // it into a local and stop posting once it is null, and the countdown loop exits.
        handler.removeMessages(32);
        handler.removeMessages(17);
        handler.removeMessages(30);
        handler.removeMessages(3);
        handler.removeMessages(22);
        handler = null;
    }

    private void initMemberInfo() {
        imgHeadPortrait = (ImageView) findViewById(R.id.information_screen_img_headportrait);
        tvUserName = (TextView) findViewById(R.id.information_screen_tv_username);
        btnLoginOut = (Button) findViewById(R.id.information_screen_logout);

        viewMemberInfo = (View) findViewById(R.id.information_screen_layout_member_info);
        tvUserNameT = (TextView) viewMemberInfo.findViewById(R.id.account_info_screen_username);
        tvPhone = (TextView) viewMemberInfo.findViewById(R.id.account_info_screen_phone);
        btnResetPhone = (Button) viewMemberInfo.findViewById(R.id.account_info_screen_reset_phone);
        // Gives the logout button initial focus.
        btnLoginOut.requestFocus();
        setMemberInfo();
        btnResetPhone.setOnClickListener(this);
        btnLoginOut.setOnClickListener(this);
    }

    private void setMemberInfo() {

        tvUserName.setText(SaveInfo.getStringValue("user_name", this));
        HeadPortrait.setHeadPortrait(this, imgHeadPortrait);
        tvUserNameT.setText(SaveInfo.getStringValue("user_name", this));
        String strPhone = SaveInfo.getStringValue("reg_phone", this);
        // Only 11-character numbers are shown, keeping the first three and last three digits:
        // 13812345678 becomes 138*****678; any other length leaves tvPhone untouched.
        if (strPhone != null && strPhone.length() == 11) {
            tvPhone.setText(strPhone.subSequence(0, 3) + "*****" + strPhone.substring(8, 11));
        }
        // A blank saved phone gives the bind label; any other value gives the reset label.
        if (strPhone.trim().equals("")) {
            btnResetPhone.setText(getString(R.string.account_info_screen_phone_binding));
        } else {
            btnResetPhone.setText(getString(R.string.account_info_screen_phone_reset));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.information_screen_logout:
                Intent mIntent = new Intent(this, SwitchUserActivity.class);
                startActivity(mIntent);
                break;
            case R.id.account_info_screen_reset_phone:
                showResetPhoneDialog();
                break;
        }
    }

    private void showResetPhoneDialog() {
        // A new dialog is built on each call, and edtPhoneNum, edtVerifyCode and tvSendVerify are
        // repointed to its views, which the handler and result methods then read.
        dialogBindingPhone = new Dialog(this, R.style.style_dlg_fillet);
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_binding_phone, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_id_binding_phone);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        edtPhoneNum = (EditText) view.findViewById(R.id.dlg_id_phone_num);
        edtVerifyCode = (EditText) view.findViewById(R.id.dlg_id_verify_code);
        tvSendVerify = (TextView) view.findViewById(R.id.dlg_id_send_verify);
        tvSendVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String phoneNum = edtPhoneNum.getText().toString().trim();
                // The trimmed input must be exactly 11 characters; anything else shows the
                // phone-number prompt.
                if (!phoneNum.equals("") && phoneNum.length() == 11) {
                    if (!NetWorkInfo.isNetworkConnected(InformationActivity.this)) {
                        DLUtils.showToast(InformationActivity.this,
                                getResources().getString(R.string.dlg_error_bad_network));
                    } else if (!bResetPhoneInCount) {

                        if (NetWorkInfo.isNetworkConnected(InformationActivity.this)) {
                            String strRegistTime = SaveInfo.getStringValue("bindTime",
                                    InformationActivity.this);
                            String strRegistPhone = SaveInfo.getStringValue("bindPhone",
                                    InformationActivity.this);
                            Long currentTime = new Date().getTime();
                            // Throttles repeat sends to the same number: elapsed milliseconds are
                            // divided by 1000 before comparing with Constants.LINTERVAL_TIME, so
                            // 45500 ms counts as 45 seconds. A different number skips the check.
                            if (strRegistTime != null && !strRegistTime.equals("")) {
                                if (phoneNum.equals(strRegistPhone)) {
                                    Long lTime = Long.parseLong(strRegistTime);
                                    if ((currentTime - lTime) / 1000 < Constants.LINTERVAL_TIME) {
                                        DLUtils
                                                .showToast(
                                                        InformationActivity.this,
                                                        getString(R.string.resetpwd_screen_op_frequency));
                                        return;
                                    }
                                }
                            }
                            // Phone and time are saved before the request, so the next throttle
                            // check counts from this attempt even if the request fails.
                            SaveInfo.saveStringInfo("bindPhone", phoneNum,
                                    InformationActivity.this);
                            SaveInfo.saveStringInfo("bindTime", currentTime.toString(),
                                    InformationActivity.this);

                            // Both flags are set before the threads start, so the ticker loop sees
                            // bResetPhoneIsRun as true on its first check.
                            bResetPhoneInCount = true;
                            bResetPhoneIsRun = true;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The code request runs off the UI thread; its response is
                                    // posted as message 3 and handled by handlerVerifyCode.
                                    final String strPhoneRegisterRes = DLUtils
                                            .getVerificationCodeForPhone(phoneNum,
                                                    DLUtils.getVerifyAuth());
                                    // A local copy is taken because onDestroy may null the field
                                    // between the check and the send.
                                    Handler h = handler;
                                    if (h != null) {
                                        Message msg = h.obtainMessage();
                                        msg.what = 3;
                                        msg.obj = strPhoneRegisterRes;
                                        h.sendMessage(msg);
                                    }
                                }
                            }).start();
                            // Reset before the ticker starts, so each send counts down from 60.
                            nResetPhoneTime = 60;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Posts a tick (17) each second while bResetPhoneIsRun is
                                    // true; the handler clears the flag when the count drops below
                                    // zero, or handlerVerifyCode clears it on failure, which ends
                                    // this loop.
                                    while (bResetPhoneIsRun) {
                                        Handler h = handler;
                                        if (h != null) {
                                            Message msg = h.obtainMessage();
                                            msg.what = 17;
                                            h.sendMessage(msg);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // activity destroyed, stop the countdown
                                            break;
                                        }
                                    }
                                }
                            }).start();

                        } else {
                            DLUtils.showToast(InformationActivity.this,
                                    getResources().getString(R.string.dlg_error_bad_network));
                        }
                    }
                } else {
                    DLUtils.showDialog(InformationActivity.this,
                            getResources().getString(R.string.register_screen_input_phone_num));
                }
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String strPhoneNume = edtPhoneNum.getText().toString().trim();
                final String strVerifyCode = edtVerifyCode.getText().toString().trim();
                // Checks run in order: an 11-character phone, then a non-empty code, then
                // connectivity.
                if (!strPhoneNume.equals("") && strPhoneNume.length() == 11) {
                    if (strVerifyCode.equals("")) {
                        DLUtils.showDialog(
                                InformationActivity.this,
                                getResources().getString(R.string.forget_pwd_screen_input_verify_code));
                    } else if (!NetWorkInfo.isNetworkConnected(InformationActivity.this)) {
                        DLUtils.showToast(InformationActivity.this,
                                getResources().getString(R.string.dlg_error_bad_network));
                    } else {
                        // Kept in a field so handlerBindingPhone and onDestroy can dismiss it.
                        dialogLinking = DLUtils
                                .getProgressDialog(
                                        InformationActivity.this,
                                        getResources()
                                                .getString(R.string.login_screen_dlg_loading));
                        dialogLinking.show();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Binds using the saved user name and password with the entered
                                // phone and code; the response returns as message 30.
                                final String strMobRegisterRes = DLUtils
                                        .bindingPhone(
                                                SaveInfo.getStringValue("user_name",
                                                        InformationActivity.this),
                                                SaveInfo.getStringValue("password",
                                                        InformationActivity.this), strPhoneNume,
                                                strVerifyCode);
                                Handler h = handler;
                                if (h != null) {
                                    Message msg = h.obtainMessage();
                                    msg.what = 30;
                                    msg.obj = strMobRegisterRes;
                                    h.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                } else {
                    DLUtils.showDialog(InformationActivity.this,
                            getResources().getString(R.string.register_screen_input_phone_num));
                }
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing only dismisses; the countdown flags stay set, so a reopened dialog still
                // blocks resending until the count ends.
                dialogBindingPhone.dismiss();
            }
        });
        btnUpdate.requestFocus();
        dialogBindingPhone.setContentView(view);
        // Touching outside the dialog does not close it, but the back key does.
        dialogBindingPhone.setCanceledOnTouchOutside(false);
        dialogBindingPhone.setCancelable(true);
        dialogBindingPhone.show();
    }

    boolean bResetPhoneInCount = false;
    boolean bResetPhoneIsRun = false;
    int nResetPhoneTime = 60;
    /**
     * Suppresses lint's warning about a non-static Handler subclass.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 32:
                    final String strYundou = (String) msg.obj;
                    handleYundou(strYundou);
                    break;
                case 17:
                    // Each tick lowers the count by one: starting at 60, the first tick shows 59
                    // and the tick after 0 reaches -1, which resets the button.
                    nResetPhoneTime--;
                    if (nResetPhoneTime < 0) {
                        bResetPhoneInCount = false;
                        bResetPhoneIsRun = false;
                        // Restores the send label and the blue colour so a new code can be
                        // requested.
                        tvSendVerify.setText(getResources().getString(
                                R.string.register_screen_send_verify_mob));
                        tvSendVerify.setTextColor(getResources().getColor(R.color.blue));
                        return;
                    }
                    // The label is refreshed only while running, so a tick arriving after a
                    // failure reset does not overwrite the restored label.
                    if (bResetPhoneIsRun) {
                        tvSendVerify.setText(nResetPhoneTime
                                + getResources().getString(R.string.register_screen_send_time));
                        tvSendVerify.setTextColor(getResources().getColor(R.color.gray_line));
                    }
                    break;
                case 30:
                    // The binding response is trimmed before it is parsed.
                    String strBindingPhone = msg.obj.toString().trim();
                    Log.d("JP", "binding phone:" + strBindingPhone);
                    handlerBindingPhone(strBindingPhone);
                    break;
                case 3:
                    String strMobVerifyCodeRes = msg.obj.toString().trim();
                    handlerVerifyCode(strMobVerifyCodeRes);
                    break;
                case 22:
                    String strAccountLogin = (String) msg.obj;
                    // The login response is saved unless it is empty or contains "CO103".
                    if (!strAccountLogin.equals("") && !strAccountLogin.contains("CO103")) {
                        DLUtils.cloudPkgsSave(strAccountLogin, InformationActivity.this);
                    }
                    break;
            }
        }
    };

    /**
     * Dismisses the progress dialog first; a "success" of "true" stores and shows the full entered
     * number, switches the button to reset and closes the dialog. Any other value shows the
     * server's "msg" in a dialog, while empty or unparsable input gives the server-busy toast.
     */
    private void handlerBindingPhone(String strBindingPhone) {
        if (dialogLinking != null && dialogLinking.isShowing()) {
            dialogLinking.dismiss();
        }
        if (strBindingPhone != null && !strBindingPhone.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(strBindingPhone);
                if (jsonObject.getString("success").equals("true")) {
                    DLUtils.showToast(InformationActivity.this,
                            getResources().getString(R.string.dlg_binding_phone_success));
                    // The number is shown unmasked here, unlike setMemberInfo, which masks it.
                    tvPhone.setText(edtPhoneNum.getText().toString().trim());
                    SaveInfo.saveStringInfo("reg_phone", edtPhoneNum.getText().toString()
                            .trim(), InformationActivity.this);
                    btnResetPhone.setText(getString(R.string.account_info_screen_phone_reset));
                    dialogBindingPhone.dismiss();
                } else {
                    DLUtils.showDialog(InformationActivity.this, jsonObject.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DLUtils.showToast(InformationActivity.this,
                        getResources().getString(R.string.dlg_error_server_busy));
            }
        } else {
            DLUtils.showToast(InformationActivity.this,
                    getResources().getString(R.string.dlg_error_server_busy));
        }
    }

    /**
     * On success only a toast is shown and the countdown keeps running; on failure, on a parse
     * error or on an empty response, both flags are cleared and the send label is restored so the
     * user can request again at once.
     */
    private void handlerVerifyCode(String strMobRegisterRes) {
        Log.d("BY", "verifyCodeRes = " + strMobRegisterRes);
        if (strMobRegisterRes != null && !strMobRegisterRes.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(strMobRegisterRes);
                if (jsonObject.getString("success").equals("true")) {
                    DLUtils.showToast(InformationActivity.this, getResources().getString(
                            R.string.register_screen_send_verifyconde_to_phone));
                } else {
                    // The server's "msg" text is shown as-is in a dialog.
                    DLUtils.showDialog(InformationActivity.this, jsonObject.getString("msg"));
                    bResetPhoneInCount = false;
                    bResetPhoneIsRun = false;
                    tvSendVerify.setText(getResources().getString(
                            R.string.register_screen_send_verify_mob));
                    tvSendVerify.setTextColor(getResources().getColor(R.color.blue));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                bResetPhoneInCount = false;
                bResetPhoneIsRun = false;
                tvSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
                tvSendVerify.setTextColor(getResources().getColor(R.color.blue));
                DLUtils.showToast(InformationActivity.this,
                        getResources().getString(R.string.dlg_error_server_busy));
            }
        } else {
            DLUtils.showToast(InformationActivity.this,
                    getResources().getString(R.string.dlg_error_server_busy));
            bResetPhoneIsRun = false;
            bResetPhoneInCount = false;
            tvSendVerify.setText(getResources().getString(R.string.register_screen_send_verify_mob));
            tvSendVerify.setTextColor(getResources().getColor(R.color.blue));
        }
    }
}
