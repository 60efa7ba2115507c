/*
 * Provides one dialog that switches between two prebuilt views: a loading view with a spinning
 * image and optional text, and a message view with one to three buttons plus a close control. Each
 * show path records the chosen view in mDialogView, calls show(), then installs that view, and
 * setDialogView reads mDialogView to pick the width. showLoading defers its work to a one-shot
 * Timer that calls loadingUI through LooperUtil. The message text persists in mContent across
 * calls, and the three listener interfaces extend one another so a single parameter can carry one,
 * two or three callbacks.
 */
package com.lornelia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.utils.LooperUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CommonDialog extends AlertDialog {

    private Context mContext;
    private View mDialogView;
    private View mLoadingView;
    private View mMsgView;
    private Animation mImageViewAnim;
    /**
     * This message is shown until non-null content is set; after that, the new content is used for
     * every later show on this instance.
     */
    private String mContent = "您确定退出么？";
    private View mCloseView;

    public CommonDialog(Context context) {
        super(context, R.style.style_dlg_fillet);
        this.mContext = context;
        init(context);
    }

    private void init(Context context) {
        setCancelable(true);
        setCanceledOnTouchOutside(false);   // 对话框外点击无效
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both views are inflated once and reused; each show swaps which one is the window
        // content.
        this.mLoadingView = inflater.inflate(R.layout.dlg_common_loading, null);
        this.mMsgView = inflater.inflate(R.layout.dlg_update_apk, null);
        this.mImageViewAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // The close control lives only in the message view and dismisses without calling any
        // button listener.
        mCloseView = mMsgView.findViewById(R.id.loginscreen_id_layout_close);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCloseBtnVisible(boolean visible) {
        // Hiding uses GONE, so the control takes no layout space.
        mCloseView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showLoading(final String text) {
        // Set before the timer fires, so setDialogView sizes the window with toast_width.
        this.mDialogView = this.mLoadingView;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LooperUtil.call(CommonDialog.this, "loadingUI", text);
                // The timer runs this task once with no delay; cancelling it lets the timer's
                // thread end.
                timer.cancel();
            }
        };

        timer.schedule(task, 0);
    }

    // 通过 LooperUtil 按名称调用
    @SuppressWarnings("unused")
    protected void loadingUI(String text) {
        // show() comes before setDialogView so the loading view replaces the AlertDialog's own
        // content.
        show();
        setDialogView(this.mLoadingView);
        TextView tv = (TextView) this.mLoadingView.findViewById(R.id.dlg_message);
        // A null text hides the message line; an empty string still shows it, blank.
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
        View view = findViewById(R.id.img);
        // Clearing first restarts the spin from the beginning when loading is shown again.
        view.clearAnimation();
        view.startAnimation(this.mImageViewAnim);
    }

    public void setTitleAndDetail(String content) {
        // Null is ignored, so the previous or default message stays.
        if (content != null) {

            this.mContent = content;
        }

    }

    public void showOneBtnDialog(String btnName, OneBtnListener listener) {
        showMsgDialog(listener, btnName);
    }

    public void showOneBtnDialog(String content, String btnName, OneBtnListener listener) {
        setTitleAndDetail(content);
        showOneBtnDialog(btnName, listener);
    }

    public void showTwoBtnDialog(String btnName1, String btnName2, TwoBtnListener listener) {
        showMsgDialog(listener, btnName1, btnName2);
    }

    public void showTwoBtnDialog(String content, String btnName1, String btnName2, TwoBtnListener listener) {
        setTitleAndDetail(content);
        showTwoBtnDialog(btnName1, btnName2, listener);
    }

    public void showThreeBtnDialog(String btnName1, String btnName2, String btnName3, ThreeBtnListener listener) {
        showMsgDialog(listener, btnName1, btnName2, btnName3);
    }

    public void showThreeBtnDialog(String title, String content, String btnName1, String btnName2, String btnName3, ThreeBtnListener listener) {
        setTitleAndDetail(content);
        showThreeBtnDialog(btnName1, btnName2, btnName3, listener);
    }

    /**
     * The listener is typed as the base interface; the number of button names decides which
     * subtype setMsgDialogContent casts it to.
     */
    private void showMsgDialog(final OneBtnListener btnListener, String... btnText) {
        this.mDialogView = this.mMsgView;
        show();
        setDialogView(this.mMsgView);
        setMsgDialogContent(btnListener, btnText);
    }

    /**
     * Button count decides the layout. One name hides the second button. Two names show both and
     * cast the listener to TwoBtnListener; three names also show the third button, cast the
     * listener to ThreeBtnListener and go on to the two-name setup. A null listener passes the
     * cast and is skipped on click.
     */
    private void setMsgDialogContent(final OneBtnListener listener, String... btns) {
        TextView content = (TextView) this.mMsgView.findViewById(R.id.dlg_message);

        Button oneBtn = (Button) this.mMsgView.findViewById(R.id.dlg_btn_update);
        Button twoBtn = (Button) this.mMsgView.findViewById(R.id.dlg_btn_cancel);
        Button threeBtn = (Button) this.mMsgView.findViewById(R.id.dlg_btn_third);
        // Set for every count, so a third button left visible by an earlier three-name call is
        // hidden again.
        threeBtn.setVisibility(btns.length == 3 ? View.VISIBLE : View.GONE);
        oneBtn.requestFocus();

        content.setText(mContent);
        switch (btns.length) {
            case 1: {
                Log.d("BY", "setMsgDialogContent one...");
                twoBtn.setVisibility(View.GONE);
                oneBtn.setText(btns[0]);
                oneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.oneBtnClicked();
                        }

                        dismiss();
                    }
                });
                break;
            }
            case 3: {
                threeBtn.setText(btns[2]);
                // The public three-name overloads take a ThreeBtnListener, so this cast holds for
                // them.
                final ThreeBtnListener threeBtnListener = (ThreeBtnListener) listener;
                threeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (threeBtnListener != null) {
                            threeBtnListener.threeBtnClicked();
                        }

                        dismiss();
                    }
                });
                // the first two buttons are set up as for two names
            }
            case 2: {
                twoBtn.setVisibility(View.VISIBLE);
                oneBtn.setText(btns[0]);
                twoBtn.setText(btns[1]);
                // Two-name calls pass a TwoBtnListener and three-name calls pass a
                // ThreeBtnListener, which extends it, so both reach this cast with a matching
                // type.
                final TwoBtnListener twoBtnListener = (TwoBtnListener) listener;
                oneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (twoBtnListener != null) {
                            twoBtnListener.oneBtnClicked();
                        }

                        dismiss();
                    }
                });
                twoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (twoBtnListener != null) {
                            twoBtnListener.twoBtnClicked();
                        }

                        dismiss();
                    }
                });
                break;
            }
            // The public overloads always pass one to three names, so this branch is not reached
            // from them.
            default: {

            }
        }
    }

    /**
     * The width comes from mDialogView, not from v; callers set both to the same view. Only the
     * width is set, so the height keeps the window's current value.
     */
    private void setDialogView(View v) {
        getWindow().setContentView(v);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        int width = 0;
        if (mDialogView.equals(mMsgView)) {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        } else if (mDialogView.equals(mLoadingView)) {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.toast_width);
        }

        lp.width = width;
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setAttributes(lp);
    }

    /**
     * Each interface extends the previous one, so a ThreeBtnListener also receives first- and
     * second-button clicks.
     */
    public interface OneBtnListener {
        void oneBtnClicked();
    }


    public interface TwoBtnListener extends OneBtnListener {
        void twoBtnClicked();
    }


    public interface ThreeBtnListener extends TwoBtnListener {
        void threeBtnClicked();
    }
}
