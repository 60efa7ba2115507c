/*
 * Shows a full-screen dialog where the user trades points for time: 100, 200 or 300 points buy 1,
 * 2 or 3 hours. Showing it loads the current point total. A tier click passes local guards, asks
 * for confirmation through mLoadingDialog, then runs network requests on a background thread. The
 * results come back through LooperUtil to ensureErrorUI or exchangeResultUI. Two flags shared by
 * these steps gate the flow: mGetUserPointState must be true before any exchange, and
 * mExchangePointState is false while an exchange is in flight. Dismissing resets both flags so the
 * next show starts fresh.
 */
package com.lornelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.presenter.CloudPackageP;
import com.lornelia.entities.GetUserInfoModel;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.LooperUtil;
import com.lornelia.utils.NetWorkInfo;

import org.json.JSONObject;

public class ExchangePointDialog extends Dialog implements View.OnClickListener {
    /** 最新当前积分*/
    private int mCurrentPoint;
    /** 显示当前积分*/
    private TextView mCurrentPointTv;
    /**
     * One helper dialog is reused for the loading indicator, the confirm prompts and the result
     * messages; the result handlers dismiss it, if showing, before reusing it.
     */
    private CommonDialog mLoadingDialog;
    /** true 可以进行下次兑换*/
    private boolean mExchangePointState = true;
    /** true 已获取当前积分*/
    private boolean mGetUserPointState;
    private CloudPackageP mCloudPackageP;
    private GetUserInfoModel mGetUserInfoModel;
    /**
     * The content view is set before initView so that its findViewById calls find the layout's
     * views; the presenter is used only for the loginTest call after a successful exchange.
     */
    public ExchangePointDialog(Context context, CloudPackageP cloudPackageP) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.view_exchangepoint);
        initDialog();
        initView();
        mCloudPackageP = cloudPackageP;
        mGetUserInfoModel = new GetUserInfoModel();
        mLoadingDialog = new CommonDialog(context);
    }

    /**
     * Sizes the window to Constants.SCREEN_WIDTH by Constants.SCREEN_HEIGHT, centred, fullscreen
     * and without the dim behind it; touching outside does not close it.
     */
    private void initDialog() {
        setCanceledOnTouchOutside(false);
        Window dialogWindow = getWindow();
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = Constants.SCREEN_WIDTH;
        lp.height = Constants.SCREEN_HEIGHT;

        dialogWindow.setAttributes(lp);
    }

    private void initView() {
        mCurrentPointTv = (TextView) this.findViewById(R.id.exchangepoint_curPoint);

        this.findViewById(R.id.exchangepoint_tv_cancel).setOnClickListener(this);

        this.findViewById(R.id.exchangepoint_rl_oneHour).setOnClickListener(this);
        this.findViewById(R.id.exchangepoint_rl_twoHour).setOnClickListener(this);
        this.findViewById(R.id.exchangepoint_rl_threeHour).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        // Points are reloaded on every show, so the displayed total is fetched again each time the
        // dialog opens.
        getUserPoints();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reset after dismissal so a reopened dialog waits for a new point fetch and accepts a new
        // exchange.
        mGetUserPointState = false;
        mExchangePointState = true;
    }

    /** 获取用户积分*/
    private void getUserPoints(){
        if (!NetWorkInfo.isNetworkConnected(getContext())) {
            DLUtils.showToast(getContext(), getContext().getString(R.string.dlg_network_disconnect));
            return;
        }
        mGetUserInfoModel.getUserPoints(new GetUserInfoModel.UserPointsCallBack(){
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess){
                    mGetUserPointState = true;
                    // The result is the point total as a decimal string; once it is parsed,
                    // exchangePoint stops rejecting clicks with the still-loading toast.
                    mCurrentPoint = Integer.valueOf(result);
                    mCurrentPointTv.setText("" + mCurrentPoint);
                }else{
                    // On failure the method calls itself again, so it keeps retrying until a fetch
                    // succeeds or the network check above fails.
                    getUserPoints();
                }
            }
        });
    }

    private String getStringById(int id){
        return getContext().getString(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.exchangepoint_tv_cancel:
                dismiss();
                break;
            case R.id.exchangepoint_rl_oneHour:
                // 100积分=1小时
                exchangePoint(100);
                break;
            case R.id.exchangepoint_rl_twoHour:
                // 200积分=2小时
                exchangePoint(200);
                break;
            case R.id.exchangepoint_rl_threeHour:
                // 300积分=3小时
                exchangePoint(300);
                break;
        }
    }

    private void exchangePoint(final int exchangePoint) {
        // While a request is running, a tier click just shows the loading indicator again instead
        // of starting another exchange.
        if (!mExchangePointState){
            mLoadingDialog.showLoading(getStringById(R.string.exchangepoint_exchanging));
            return;
        }
        if (!NetWorkInfo.isNetworkConnected(getContext())) {
            DLUtils.showToast(getContext(), getStringById(R.string.dlg_network_disconnect));
            return;
        }
        if (!mGetUserPointState){
            DLUtils.showToast(getContext(), getStringById(R.string.exchangepoint_getUserPointing));
            return;
        }
        // Example: with 150 points, the 200 tier fails this check and only a toast is shown, while
        // the 100 tier passes.
        if (exchangePoint > mCurrentPoint){
            DLUtils.showToast(getContext(), getStringById(R.string.exchangepoint_points_notEnough));
            return;
        }
        String msg = "";
        if (exchangePoint == 100){
            msg = getStringById(R.string.exchangepoint_ensure_100point);
        }else if (exchangePoint == 200){
            msg = getStringById(R.string.exchangepoint_ensure_200point);
        }else if (exchangePoint == 300){
            msg = getStringById(R.string.exchangepoint_ensure_300point);
        }
        // Cancel does nothing and confirm starts the server exchange; the flag is not changed
        // here, so the user can still pick another tier until confirming.
        mLoadingDialog.showTwoBtnDialog(msg,
                getStringById(R.string.dlg_btn_cancle),
                getStringById(R.string.dlg_btn_confirm), new CommonDialog.TwoBtnListener(){

                    @Override
                    public void oneBtnClicked() {

                    }

                    @Override
                    public void twoBtnClicked() {
                        ensureCanExchange(exchangePoint);
                    }
                });
    }

    private void ensureCanExchange(final int exchangePoint) {
        mLoadingDialog.showLoading(getStringById(R.string.exchangepoint_exchanging));
        // Cleared before the thread starts so further clicks hit the guard in exchangePoint; it
        // becomes true again in the result handlers or in the cancel branch of ensureErrorUI.
        mExchangePointState = false;
        new Thread(new Runnable(){

            @Override
            public void run() {
                // Points map to hours by integer division, so 300 becomes 3; the hour count is
                // sent as a decimal string.
                final int exchangeTime = exchangePoint/100;
                try {
                    String resultStr = DLUtils.exchangeTime(getContext(), "" + exchangeTime);
                    JSONObject resultJson = new JSONObject(resultStr);
                    // Only when the first request reports success is exchangeTime1 called;
                    // otherwise its msg and the hour count go to ensureErrorUI.
                    boolean opResult = resultJson.getBoolean("success");
                    if (opResult){
                        String resultStr1 = DLUtils.exchangeTime1(getContext(), ""+exchangeTime);
                        JSONObject resultJson1 = new JSONObject(resultStr1);
                        boolean opResult1 = resultJson1.getBoolean("success");
                        String result = "";
                        if (opResult1){
                            // On success the response's points field, the new total, becomes the
                            // result; on failure its msg field does.
                            result = resultJson1.getString("points");
                        }else{
                            result = resultJson1.getString("msg");
                        }
                        // The string names this class's exchangeResultUI method, so the two must
                        // stay in step when renaming; the same holds for ensureErrorUI below.
                        LooperUtil.call(ExchangePointDialog.this, "exchangeResultUI", opResult1, result);
                    }else{
                        String msg = resultJson.getString("msg");
                        LooperUtil.call(ExchangePointDialog.this, "ensureErrorUI", msg, exchangeTime);
                    }
                } catch (Exception e) {
                    // Any failure, such as a malformed response or a missing field, is reported as
                    // the generic exchange error.
                    LooperUtil.call(ExchangePointDialog.this, "ensureErrorUI", getStringById(R.string.exchangepoint_err), exchangeTime);
                }
            }
        }).start();
    }

    /** 处理兑换校验失败结果*/
    protected void ensureErrorUI(final String msg, final int exchangeTime) {
        // The loading indicator is closed first so the prompt or message that follows replaces it.
        if (mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        // A message containing the R.string.buy text offers to go on anyway. Confirming calls
        // exchangeTime, which skips the first check; cancelling allows a new exchange.
        if (msg != null && msg.contains(getStringById(R.string.buy))){
            mLoadingDialog.showTwoBtnDialog(msg,
                    getStringById(R.string.dlg_btn_cancle),
                    getStringById(R.string.dlg_btn_confirm), new CommonDialog.TwoBtnListener(){

                        @Override
                        public void oneBtnClicked() {
                            mExchangePointState = true;
                        }

                        @Override
                        public void twoBtnClicked() {
                            exchangeTime(exchangeTime);
                        }
                    });
        }else{
            // Plain errors end the attempt, so exchanges are re-enabled before the message is
            // shown.
            mExchangePointState = true;
            mLoadingDialog.showOneBtnDialog(msg,
                    getStringById(R.string.dlg_btn_confirm), null);

        }
    }
    /** 开启兑换线程*/
    private void exchangeTime(final int exchangeTime) {
        // Same flow as ensureCanExchange but with only the second request; any exception becomes a
        // failed result with the generic error text.
        mLoadingDialog.showLoading(getStringById(R.string.exchangepoint_exchanging));
        mExchangePointState = false;
        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    String resultStr1 = DLUtils.exchangeTime1(getContext(), "" + exchangeTime);
                    JSONObject resultJson1 = new JSONObject(resultStr1);
                    boolean opResult1 = resultJson1.getBoolean("success");
                    String result = "";
                    if (opResult1){
                        result = resultJson1.getString("points");
                    }else{
                        result = resultJson1.getString("msg");
                    }
                    LooperUtil.call(ExchangePointDialog.this, "exchangeResultUI", opResult1, result);
                } catch (Exception e) {
                    LooperUtil.call(ExchangePointDialog.this, "exchangeResultUI", false, getStringById(R.string.exchangepoint_err));
                }
            }
        }).start();
    }
    /** 处理兑换结果*/
    protected void exchangeResultUI(boolean isSuccess, String result) {
        if (mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        // Re-enabled for both outcomes so another exchange can follow.
        mExchangePointState = true;
        if (isSuccess){
            // The returned points string becomes the new total and is appended to the success
            // text; for example, a result of 50 shows 50 in the counter and the success text
            // followed by 50.
            mCurrentPoint = Integer.valueOf(result);
            mCurrentPointTv.setText("" + mCurrentPoint);
            mGetUserPointState = true;
            String msg = getStringById(R.string.exchangepoint_suc) + result;
            showExchangeOkDialog(getContext(), msg);
        }else{
            mLoadingDialog.showOneBtnDialog(result,
                    getStringById(R.string.dlg_btn_confirm), null);
        }
    }

    private void showExchangeOkDialog(Context context, String msg) {
        final Dialog dialog = new Dialog(context, R.style.style_dlg_fillet);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_update_apk, null);
        // The view with id dlg_btn_update gets the cancel label and the view with id
        // dlg_btn_cancel gets the confirm label; only the confirm one goes on to loginTest.
        Button btnCancle = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnConfirm = (Button) view.findViewById(R.id.dlg_btn_cancel);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        btnCancle.setText(context.getString(R.string.dlg_btn_cancle));
        btnConfirm.setText(context.getString(R.string.dlg_btn_confirm));
        TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
        tvMsg.setText(msg);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The presenter's loginTest runs only after the success dialog is dismissed with
                // confirm.
                mCloudPackageP.loginTest();
            }
        });
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // The back key can close it, outside taps cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }
}
