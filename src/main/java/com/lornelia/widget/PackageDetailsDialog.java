/*
 * Fills a fixed detail layout from a package description and shows it in an AnimDialogBuilder
 * dialog sized to part of the screen. The constructor inflates the view, caches its text views,
 * sizes it and wires the OK view to dismiss. Each show call then copies fields from either the VDI
 * or the VOI part of the package into the same views. A field is written only when non-empty and a
 * state only when its code is recognised; otherwise text from an earlier show stays visible.
 */
package com.lornelia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;
import com.lornelia.utils.AnimDialogBuilder;
import com.lornelia.utils.DLUtils;

public class PackageDetailsDialog {

    private AnimDialogBuilder mDialog;
    private View mCustomView;
    
    private TextView mUserNameTv;//用户名
    private TextView mUserServerTv;//ip
    private TextView mUserLoactionTv;//地址
    private TextView mUserDailyTimeTv;//可用时长
    private TextView mUserComputerCongurationTv;//电脑配置
    private TextView mUserActivationTimeTv;//激活时间
    private TextView mUserExprationTimeTv;//到期时间
    private TextView mUserCurrentSateTv;//使用状态

    private TextView mOkTv;

    /**
     * resizeDialog reads the view's layout params, which a view inflated with a null parent lacks
     * until it is added to one, so it runs after setCustomView.
     */
    public PackageDetailsDialog(Context context) {
        mDialog = AnimDialogBuilder.getInstance(context);
        mCustomView = View.inflate(context, R.layout.dialog_package_details, null);

        mUserNameTv = (TextView) mCustomView.findViewById(R.id.tv_user_name);
        mUserServerTv = (TextView) mCustomView.findViewById(R.id.tv_user_server);
        mUserLoactionTv = (TextView) mCustomView.findViewById(R.id.tv_user_loaction);
        mUserDailyTimeTv = (TextView) mCustomView.findViewById(R.id.tv_user_daily_time);
        mUserComputerCongurationTv = (TextView) mCustomView.findViewById(R.id.tv_computer_configuration);
        mUserActivationTimeTv = (TextView) mCustomView.findViewById(R.id.tv_activation_time);
        mUserExprationTimeTv = (TextView) mCustomView.findViewById(R.id.tv_expration_time);
        mUserCurrentSateTv = (TextView) mCustomView.findViewById(R.id.tv_current_state);

        mOkTv = (TextView) mCustomView.findViewById(R.id.tv_ok);
        mDialog.setCustomView(mCustomView);
        resizeDialog();


        // Passing the fullscreen flag as both value and mask changes only that flag on the window.
        mDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Outside taps do not close the dialog; the OK view's listener below dismisses it.
        mDialog.isCancelableOnTouchOutSide(false);
        //初始化事件

        //确定
        mOkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                mDialog.dismiss();
            }
        });
    }

    /**
     * @param  param data
     */
    public void show(CloudPackage param) {
        // A null package, or one with neither part, shows nothing; when both parts exist only the
        // VDI part is used.
        if(param != null) {
            if (param.getVdiPackage() != null) {
                VDIPackage vdiPackage = param.getVdiPackage();
                setText(mUserNameTv, vdiPackage.getStrLoginName());
                setText(mUserServerTv, vdiPackage.getStrSerip());
                setText(mUserLoactionTv, vdiPackage.getStrRegion());
                setText(mUserDailyTimeTv, vdiPackage.getStrUseTime());
                setText(mUserComputerCongurationTv, vdiPackage.getStrConfig());
                setText(mUserActivationTimeTv, vdiPackage.getStrCtime());
                setText(mUserExprationTimeTv, vdiPackage.getStrEtime());

                String state = vdiPackage.getStrState();
                // VDI codes: 1 shows the normal text in green, 2 and 3 show their own texts in
                // red; any other code leaves the state text and colour from the previous show.
                if (state.equals("1")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_normal));
                    mUserCurrentSateTv.setTextColor(Color.parseColor("#00FF66"));
                } else if (state.equals("2")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_overdue));
                    mUserCurrentSateTv.setTextColor(Color.RED);
                } else if (state.equals("3")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_overdu_renewable));
                    mUserCurrentSateTv.setTextColor(Color.RED);
                }
                mDialog.show();
            } else if (param.getVoiPackage() != null) {
                VOIPackage voiPackage = param.getVoiPackage();
                setText(mUserNameTv, voiPackage.getStrUseName());
                setText(mUserServerTv, voiPackage.getStrSerIP());
                setText(mUserLoactionTv, voiPackage.getStrRegion());
                setText(mUserDailyTimeTv, voiPackage.getStrUseTime());
                setText(mUserComputerCongurationTv, voiPackage.getStrConfig());
                setText(mUserActivationTimeTv, voiPackage.getStrRegTime());
                setText(mUserExprationTimeTv, voiPackage.getStrEndTime());

                String state = voiPackage.getStrState();
                // VOI codes differ: 0, 2 and 4 show their texts in red and 1 is green; 3 or any
                // other code leaves the previous state.
                if (state.equals("0")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_inactive));
                    mUserCurrentSateTv.setTextColor(Color.RED);
                } else if (state.equals("1")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_normal));
                    mUserCurrentSateTv.setTextColor(Color.parseColor("#00FF66"));
                } else if (state.equals("2")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_has_overdue));
                    mUserCurrentSateTv.setTextColor(Color.RED);
                } else if (state.equals("4")) {
                    mUserCurrentSateTv.setText(mUserCurrentSateTv.getResources().getString(R.string.user_state_has_overdue_delete));
                    mUserCurrentSateTv.setTextColor(Color.RED);
                }
                mDialog.show();
            }
        }
    }
    // 重新对话框重新设置尺寸
    private void resizeDialog(){

        // Example: on a 1920 by 1080 screen the view becomes 1152 wide, 0.6 of the width, and 842
        // tall, since 0.78 of 1080 is 842.4 and the cast truncates it.
        int mScreenWidth = DLUtils.getScreenSize(mCustomView.getContext()).x * 1;
        int mScreenHeight = DLUtils.getScreenSize(mCustomView.getContext()).y * 1;

        ViewGroup.LayoutParams params =  mCustomView.getLayoutParams();
        // 设置对话框的宽度
        params.width = (int) (mScreenWidth * 0.6);
        //对话框的高度
        params.height = (int) (DLUtils.getScreenSize(mCustomView.getContext()).y * 0.78);
        // 设置对话框的属性
        mCustomView.setLayoutParams(params);
        mCustomView.requestLayout();
    }

    /**
     * Null or empty text leaves the view's current text, so a field missing from a later package
     * keeps the earlier value.
     */
    private void setText(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
    }
}
