/*
 * Presenter behind the cloud package screen: each public entry point checks connectivity, often
 * shows a confirm or progress dialog, and then runs a blocking DLUtils call on a new thread.
 * Results never come back as return values; the worker posts the call's string to mHandler under a
 * fixed message code (22, 23, 24, 53, 54, 65, 66, 69, 70, 71, or 67/68 for the restore count). The
 * dialog references, strLoginFrom, newPkgName and mAnimDialog are public fields the Handler's
 * owner can read when a message arrives. The private reset, optimization and temporary-login
 * requests start only from a confirm button's listener.
 */
package com.lornelia.cloudtv.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.lornelia.cloudtv.CloudPackageActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;
import com.lornelia.utils.AnimDialogBuilder;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.CommonDialog;
import com.lornelia.widget.EditorDialog;
import com.lornelia.widget.ExchangePointDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CloudPackageP {
    /**
     * Credentials are read from SaveInfo once, in the constructor, so a later change to the stored
     * values is not seen by this instance.
     */
    private String userName;
    private String userPwd;
    public String newPkgName = "";
    /**
     * Records which flow started the shared message-22 request, "loginComputer" or
     * "getTestAccountInfo", so the code handling that message can tell the two apart.
     */
    public String strLoginFrom = "";
    /**
     * Each dialog field is assigned just before its request starts and holds only the latest
     * instance, so a repeated request replaces the earlier reference.
     */
    public Dialog dialogLinking;
    public Dialog dialogLinking1;
    public Dialog dialogTemporarying;
    public Dialog dialogFirstGetPkging;
    public Dialog dialogOptimizing;
    public Dialog dialogReseting;
    public Dialog dialogReseting1;
    public Dialog dialogRestarting;
    /**
     * Never assigned in this class; the caller must set it before loginVdiPackage, which dismisses
     * it on the no-network and not-installed paths.
     */
    public Dialog dialogVdiLogin;
    public Dialog dialogRenameing;
    public Dialog dialogGetResetNuming;
    public AnimDialogBuilder mAnimDialog;
    private Activity mContext;
    /**
     * Target of every result message; each worker checks for null except the restore-count path,
     * and without a handler the result is dropped.
     */
    private Handler mHandler;

    public CloudPackageP(Activity mActivity, Handler mHandler) {
        this.mContext = mActivity;
        this.mHandler = mHandler;
        userName = SaveInfo.getStringValue("user_name", mActivity);
        userPwd = SaveInfo.getStringValue("password", mActivity);
    }

    /**
     * Uses the handler passed in, not the field, and posts DLUtils.userLogin's string as message
     * 22; the login and test-account flows share this one request.
     */
    public void getCloudPackages(final Handler mHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pkgs = DLUtils.userLogin(userName, userPwd,SaveInfo.getStringValue("channel_id",mContext));
                if(mHandler != null){
                    Message msg = mHandler.obtainMessage();
                    msg.what = 22;
                    msg.obj = pkgs;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Three outcomes: no network shows a toast, a missing component shows the install dialog, and
     * otherwise a cancelable progress dialog is shown while checkUserFreeTime's result is posted
     * as 65.
     */
    public void loginTest() {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            showToast(mContext.getString(R.string.dlg_error_bad_network));
        } else if (DLUtils.isZuJianInstalled(mContext)) {

            dialogLinking = DLUtils.getProgressDialogCancle(mContext,
                    mContext.getString(R.string.login_screen_dlg_loading));
            dialogLinking.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String activeRes = DLUtils.checkUserFreeTime(mContext);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 65;
                        msg.obj = activeRes;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            DLUtils.showInstallRDPDialog(mContext);
        }

    }

    /**
     * Shares message 22 with the test-account flow; strLoginFrom is set before the thread starts,
     * so the value is in place when the result is handled.
     */
    public void loginVoiPC(final VOIPackage mVoiPkg) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            showToast(mContext.getString(R.string.dlg_error_bad_network));
        } else {

            dialogLinking1 = DLUtils.getProgressDialog(mContext,
                    mContext.getString(R.string.login_screen_dlg_loading));
            dialogLinking1.show();
            strLoginFrom = "loginComputer";
            getCloudPackages(mHandler);
        }
    }

    /**
     * Runs the checks in order: network, then component install, then package state; a "2" or "4"
     * state stops here after its dialog, and any other state goes on to the temporary-queue check.
     */
    public void loginVoiPackage(final VOIPackage mVoiPkg) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            showToast(mContext.getString(R.string.dlg_error_bad_network));
        } else if (DLUtils.isZuJianInstalled(mContext)) {
            String strVipState = mVoiPkg.getStrState();
            if (isVoiDeadline(strVipState))
                return;
            isInTemporary(mVoiPkg);
        } else {
            DLUtils.showInstallRDPDialog(mContext);
        }
    }

    /**
     * Repeats the network check because it is the step that opens the dialogLinking1 progress
     * dialog; the queue answer for the package's user name arrives as message 53.
     */
    private void isInTemporary(final VOIPackage mVoiPkg) {
        Log.d("BY", "YunComputerActivity-->isInTemporary...");
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            dialogLinking1 = DLUtils.getProgressDialog(mContext,
                    mContext.getString(R.string.login_screen_dlg_loading));
            dialogLinking1.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strResult = DLUtils.isInTemporaryQueue(mVoiPkg.getStrUseName());

                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 53;
                        msg.obj = strResult;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * Reached only from the login button of showLoginTemporaryDialog; the result of
     * loginTemporarySer is posted as 54 while dialogTemporarying is shown.
     */
    private void loginTemporary(final VOIPackage mVoiPkg) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            dialogTemporarying = DLUtils.getProgressDialog(mContext,
                    mContext.getString(R.string.cloudpkg_screen_loging_temporary));
            dialogTemporarying.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strResult;
                    strResult = DLUtils.loginTemporarySer(mVoiPkg.getStrUseName());
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 54;
                        msg.obj = strResult;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * The first button (login text) starts loginTemporary for the given package; the cancel
     * listener does nothing here.
     */
    public void showLoginTemporaryDialog(String strMsg, final VOIPackage mVoiPkg) {
        CommonDialog commonDialog = new CommonDialog(mContext);
        commonDialog.showTwoBtnDialog(strMsg,
                mContext.getString(R.string.dlg_login),
                mContext.getString(R.string.dlg_cancle),
                new CommonDialog.TwoBtnListener() {

                    @Override
                    public void twoBtnClicked() {
                    }

                    @Override
                    public void oneBtnClicked() {
                        loginTemporary(mVoiPkg);
                    }
                });

    }

    /**
     * Maps a state string to a decision: "2" shows the renewal dialog and returns true, "4" shows
     * the expiry dialog and returns true, and "0" or any other value returns false with no dialog.
     * Expects a non-null state.
     */
    public boolean isVoiDeadline(String strState) {
        if (strState.equals("2")) {
            DLUtils.showDialog(mContext,
                    mContext.getString(R.string.cloudpkg_screen_dlg_deadline_renewal));
            return true;
        } else if (strState.equals("4")) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.cloudpkg_screen_dlg_deadline));
            return true;
        } else if (strState.equals("0")) {
            return false;
        }
        return false;
    }

    /**
     * The success path leaves dialogVdiLogin showing; only the two failure branches dismiss it
     * here.
     */
    public void loginVdiPackage(final VDIPackage mVdiPkg) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            dialogVdiLogin.dismiss();
            showToast(mContext.getString(R.string.dlg_error_bad_network));
        } else if (DLUtils.isZuJianInstalled(mContext)) {
            getVdiState(mVdiPkg);
        } else {
            dialogVdiLogin.dismiss();
            DLUtils.showInstallRDPDialog(mContext);
        }
    }

    /**
     * Checks the state before any network call: "2" shows the expired dialog and "3" the renewal
     * dialog, with no message posted; any other state fetches getVdiUserState for the package's
     * indies id and posts it as 66.
     */
    public void getVdiState(final VDIPackage mVdiPkg) {
        if (mVdiPkg != null && mVdiPkg.getStrState().equals("2")) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.cloudpkg_screen_deadline));
        } else {
            if (mVdiPkg != null && mVdiPkg.getStrState().equals("3")) {
                DLUtils.showDialog(mContext,
                        mContext.getString(R.string.cloudpkg_screen_dlg_deadline_renewal));
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String strResult;
                        strResult = DLUtils.getVdiUserState(mContext, mVdiPkg.getStrIndiesId());
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 66;
                            msg.obj = strResult;
                            mHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        }
    }

    public void showToast(String strMsg) {
        DLUtils.showToast(mContext, strMsg);
    }

    /**
     * Passes this presenter to the exchange dialog, which receives a reference back to it.
     */
    public void gotoChangeTime() {
        ExchangePointDialog exchangePointDialog = new ExchangePointDialog(mContext, this);
        exchangePointDialog.show();
    }

    /**
     * The single button acts on the status code: "101" or "105" opens the point exchange dialog,
     * "102" starts the buy-or-renew flow with "all", and any other code does nothing beyond the
     * dialog.
     */
    public void showActiveTestErrorDlg(String strMsg, final String strStatus) {
        CommonDialog commonDialog = new CommonDialog(mContext);
        commonDialog.showOneBtnDialog(strMsg, mContext.getString(R.string.cloudpkg_screen_exchange),
                new CommonDialog.OneBtnListener() {
                    @Override
                    public void oneBtnClicked() {
                        if (strStatus.equals("101") || strStatus.equals("105")) {
                            gotoChangeTime();
                        } else if (strStatus.equals("102")) {
                            DLUtils.buyOrRenewal("all", "", null, mContext);
                        }
                    }
                });
    }

    //************************   测试账号   ************************
    public void getTestAccountInfo(int nAction) {
        // Stores nAction in the static CloudPackageActivity.TEST_ACTION before the request, so the
        // action is readable there when message 22 comes back.
        Log.d("BY", "yunComputer-->getTestAccountInfo");
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            dialogLinking = DLUtils.getProgressDialogCancle(mContext,
                    mContext.getString(R.string.login_screen_dlg_loading));
            dialogLinking.show();
            strLoginFrom = "getTestAccountInfo";
            CloudPackageActivity.TEST_ACTION = nAction;
            getCloudPackages(mHandler);
        }
    }

    //************************   系统优化   ************************
    public void desktopOptimization(final String strUserName, final String strServer, final String strWebPort) {
        // The repair request runs only if the user confirms; the cancel listener is empty.
        CommonDialog commonDialog = new CommonDialog(mContext);
        commonDialog.showTwoBtnDialog(mContext.getString(R.string.dlg_software_reparie),
                mContext.getString(R.string.dlg_btn_reparie),
                mContext.getString(R.string.dlg_btn_cancle),
                new CommonDialog.TwoBtnListener() {

                    @Override
                    public void twoBtnClicked() {
                    }

                    @Override
                    public void oneBtnClicked() {
                        systemOptimization(strUserName, strServer, strWebPort);
                    }
                });
        // The time is saved right after the dialog is shown, before and regardless of the user's
        // choice, as "yyyy/MM/dd HH:mm" in the default time zone.
        Date curData = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String strOptimizationTime = format.format(curData);
        SaveInfo.saveStringInfo("system_restore_time", strOptimizationTime, mContext);
    }

    private void systemOptimization(final String strUserName, final String strServer,
                                    final String strWebPort) {
        // Reached only from desktopOptimization's confirm button; the optimization result is
        // posted as message 23 while dialogOptimizing is shown.
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showToast(mContext, mContext.getResources().getString(R.string.dlg_error_bad_network));
        } else {
            dialogOptimizing = DLUtils.getProgressDialog(mContext,
                    mContext.getResources().getString(R.string.cloudpkg_menu_dlg_optimization));
            dialogOptimizing.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strResult;
                    strResult = DLUtils.systemOptimization(strUserName, strServer, strWebPort);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 23;
                        msg.obj = strResult;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    //************************   系统重置   ************************
    public void systemResetFirst(final String strServer, final String strUserName,
                                 final String strPort) {
        // With no network it only logs; no toast or dialog is shown and no message is posted.
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            Log.e("BY", "reset--getRestoreNum net is inavailable");
        } else {
            // The null check comes after show, so the progress dialog is dismissed again when any
            // of the three arguments is null.
            dialogGetResetNuming = DLUtils.getProgressDialogCancle(mContext, "");
            dialogGetResetNuming.show();
            if (strUserName == null || strServer == null || strPort == null) {
                Log.e("BY", "reset--strUserName or strServer or strPort is null");
                dialogGetResetNuming.dismiss();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // DLUtils.getRestoreNum takes user name first, then server, unlike this
                    // method's order; the result is handled on this worker thread, not the
                    // Handler's.
                    String strResult = DLUtils.getRestoreNum(strUserName, strServer, strPort);
                    handGetRestetNum(strResult, strServer, strUserName, strPort);
                }
            }).start();
        }
    }

    /**
     * Normalizes the remaining-restore count: any string containing "-" counts as 0. For example,
     * "-1" becomes "0" and posts empty message 67, while "3" posts 68.
     */
    private void handGetRestetNum(String strResult, final String strServer,
                                  final String strUserName, final String strPort) {
        String strSurplusNum = strResult;
        if (strSurplusNum.contains("-")) {
            strSurplusNum = "0";
        }
        // Stores the raw result, not the normalized one, so "-1" is saved as "-1" even though it
        // was treated as 0 above.
        SaveInfo.saveStringInfo("system_restore_surplus_time", strResult, mContext);
        if (strSurplusNum.equals("0")) {
            mHandler.sendEmptyMessage(67);
        } else {
            if (mHandler != null) {
                // Message 68 carries the connection arguments in a map under "user_name", "server"
                // and "port", so the receiver can pass them on to a later reset call.
                Map<String, String> map = new HashMap<>();
                map.put("user_name", strUserName);
                map.put("server", strServer);
                map.put("port", strPort);

                Message msg = mHandler.obtainMessage();
                msg.obj = map;
                msg.what = 68;
                mHandler.sendMessage(msg);
            }

            // The restore time is recorded only when restores remain, in the same "yyyy/MM/dd
            // HH:mm" format as the optimization time.
            Date currentData = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String strTime = format.format(currentData);
            SaveInfo.saveStringInfo("system_restore_time", strTime, mContext);
        }
    }

    /**
     * Confirm step for the plain reset; only the reset button reaches systemReset.
     */
    public void showSystemReset(final String strServer, final String strUserName, final String strPort) {
        CommonDialog commonDialog = new CommonDialog(mContext);
        commonDialog.showTwoBtnDialog(mContext.getString(R.string.dlg_system_reset),
                mContext.getString(R.string.dlg_btn_reset),
                mContext.getString(R.string.dlg_btn_cancle),
                new CommonDialog.TwoBtnListener() {

                    @Override
                    public void twoBtnClicked() {
                    }

                    @Override
                    public void oneBtnClicked() {
                        systemReset(strServer, strUserName, strPort);
                    }
                });
    }

    /**
     * Posts the systemReset result as message 24 while dialogReseting is shown.
     */
    private void systemReset(final String strServer, final String strUserName, final String strPort) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showToast(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            dialogReseting = DLUtils.getProgressDialog(mContext,
                    mContext.getString(R.string.cloudpkg_menu_dlg_reset));
            dialogReseting.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strResult;
                    strResult = DLUtils.systemReset(strUserName, strServer, strPort);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 24;
                        msg.obj = strResult;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    //************************   Haohua系统重置   ************************
    public void showSystemResetHaohua(final String strServerId) {
        // Same confirm text and buttons as showSystemReset, but the confirm button starts the
        // server-id based reset instead.
        CommonDialog commonDialog = new CommonDialog(mContext);
        commonDialog.showTwoBtnDialog(mContext.getString(R.string.dlg_system_reset),
                mContext.getString(R.string.dlg_btn_reset),
                mContext.getString(R.string.dlg_btn_cancle),
                new CommonDialog.TwoBtnListener() {

                    @Override
                    public void twoBtnClicked() {
                    }

                    @Override
                    public void oneBtnClicked() {
                        systemResetHaohua(strServerId);
                    }
                });
    }

    /**
     * Uses its own dialogReseting1 field and message 69, so its result stays apart from the plain
     * reset's 24, and logs the raw result before posting.
     */
    private void systemResetHaohua(final String strServerId) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showToast(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            dialogReseting1 = DLUtils.getProgressDialog(mContext,
                    mContext.getString(R.string.cloudpkg_menu_dlg_reset));
            dialogReseting1.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strResult;
                    strResult = DLUtils.systemResetHaohua(mContext, strServerId);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 69;
                        msg.obj = strResult;
                        Log.d("JP~~~", "Haohua reset:" + strResult);
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    //************************   重命名   ************************
    public void showRename(final CloudPackage mCloudPkg) {
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            // A VDI package wins over a VOI package; if neither is set the editor opens with an
            // empty name and the request later posts "" as its result.
            final VDIPackage mVdiPkg = mCloudPkg.getVdiPackage();
            final VOIPackage mVoiPkg = mCloudPkg.getVoiPackage();
            String strPkgName = "";
            if (mVdiPkg != null) {
                // The current caption is shown when it is non-null and non-empty; otherwise the
                // version name is shown. For example, a null or "" caption with version name
                // "Basic" opens the editor with "Basic".
                if (mVdiPkg.getStrCaption() != null && !mVdiPkg.getStrCaption().equals("")) {
                    strPkgName = mVdiPkg.getStrCaption();
                } else {
                    strPkgName = mVdiPkg.getStrVipVersionName();
                }
            } else if (mVoiPkg != null) {
                if (mVoiPkg.getStrCaption() != null && !mVoiPkg.getStrCaption().equals("")) {
                    strPkgName = mVoiPkg.getStrCaption();
                } else {
                    strPkgName = mVoiPkg.getStrVipVersionName();
                }
            }

            EditorDialog mDialog = new EditorDialog(mContext);
            mDialog.showModifyName(strPkgName, new EditorDialog.OnResultListener() {
                @Override
                public void onResultString(String content, AnimDialogBuilder mAnimDialog) {
                    // Keeps the editor's dialog builder in the public field so it can be reached
                    // once message 70 arrives.
                    CloudPackageP.this.mAnimDialog = mAnimDialog;
                    if (mVdiPkg != null) {
                        // The local package caption is changed before the server call, so the
                        // in-memory object shows the new name whatever the request returns.
                        mVdiPkg.setStrCaption(content);
                        dialogRenameing = DLUtils.getProgressDialogCancle(mContext,
                                mContext.getString(R.string.cloudpkg_menu_package_renameing));
                        dialogRenameing.show();
                    } else if (mVoiPkg != null) {
                        mVoiPkg.setStrCaption(content);
                        dialogRenameing = DLUtils.getProgressDialogCancle(mContext,
                                mContext.getString(R.string.cloudpkg_menu_package_renameing));
                        dialogRenameing.show();
                    }

                    // The worker reads the newPkgName field when it runs, not the local content
                    // value.
                    newPkgName = content;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String strRes = "";
                            if (mVdiPkg != null) {
                                // VDI renames send the login name and indies id; VOI renames send
                                // only the use name, matching the two DLUtils calls.
                                strRes = DLUtils.changeVDIPackageName(mVdiPkg.getStrLoginName(),
                                        mVdiPkg.getStrIndiesId(), newPkgName);
                            } else if (mVoiPkg != null) {
                                strRes = DLUtils.changePackageName(mVoiPkg.getStrUseName(), newPkgName);
                            }
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = 70;
                                msg.obj = strRes;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
        }
    }
    //************************   兑换码   ************************

    public void showRedeemCode() {
        // A no-network state shows a toast and never opens the code editor.
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showToast(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            EditorDialog mDialog = new EditorDialog(mContext);
            mDialog.showPointsFor(new EditorDialog.OnResultListener() {
                @Override
                public void onResultString(String content, AnimDialogBuilder mAnimDialog) {
                    // Unlike the rename flow, this progress dialog is not cancelable because it
                    // uses getProgressDialog, not getProgressDialogCancle.
                    dialogLinking = DLUtils.getProgressDialog(mContext,
                            mContext.getString(R.string.login_screen_dlg_loading));
                    dialogLinking.show();
                    CloudPackageP.this.mAnimDialog = mAnimDialog;
                    final String strCode = content;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Redeems the entered code against the saved "reg_email" value and
                            // posts DLUtils.Active's result as message 71.
                            String strResult = DLUtils.Active(mContext,
                                    SaveInfo.getStringValue("reg_email", mContext), strCode);
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = 71;
                                msg.obj = strResult;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
        }
    }

}
