/*
 * Hosts a banner, a progress bar and a message line, and hands all loading logic to an
 * ExperienceProcessPresenter that drives these views through the IExperienceProcessView callbacks.
 * onCreate finds the views, builds the loading dialog and then creates the presenter and forwards
 * onCreate to it. onDestroy forwards teardown to the presenter. The presenter pushes data back
 * through initBanner, setBannerData, setProgressBar and setMessage.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelia.cloudtv.io.experienceprocess.GetBannerRes;
import com.lornelia.cloudtv.iview.IExperienceProcessView;
import com.lornelia.cloudtv.presenter.ExperienceProcessPresenter;
import com.lornelia.utils.DLUtils;
import com.lornelia.widget.banner.Banner;
import com.lornelia.widget.banner.Transformer;
import com.lornelia.widget.banner.imgloader.GlideImageLoader;
import com.lornelia.widget.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.List;

public class ExperienceProcessActivity extends Activity implements IExperienceProcessView{

    private Banner mBanner;
    private ProgressBar mProgressBar;
    private TextView mMessageTv;
    private Dialog mLoadingDialog;

    private ExperienceProcessPresenter mPresenter; // the presenter

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_process);
        this.findViews();
        // The dialog is built before the presenter exists, so it is already there if the
        // presenter's onCreate calls showLoadingDialog.
        this.mLoadingDialog = DLUtils.getProgressDialog(this,getString(R.string.dialog_loading));
        // The activity is passed twice, once as the Context and once as the view the presenter
        // calls back into.
        mPresenter = new ExperienceProcessPresenter(this,this);
        mPresenter.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown in super.onDestroy.
        mPresenter.onDestory();
        super.onDestroy();
    }

    private void findViews(){
        this.mBanner = (Banner) this.findViewById(R.id.banner_experience_process);
        this.mProgressBar = (ProgressBar) this.findViewById(R.id.pb_experience_process);
        this.mMessageTv = (TextView) this.findViewById(R.id.tv_message_experience_process);
    }

    @Override
    public void showLoading(String title) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showError(String errorMsg) {
    }

    @Override
    public void showNetError(String title, View.OnClickListener onClickListener) {
    }

    @Override
    public void showException(String msg) {
    }

    @Override
    public void showNetError(String errorMsg) {
    }

    public void showLoadingDialog() {
        if (this.mLoadingDialog != null)
            this.mLoadingDialog.show();
    }

    /**
     * The dialog is dismissed only while it is showing, so calling this twice or before any show
     * does nothing.
     */
    public void hideLoadingDialog() {
        if (this.mLoadingDialog != null)
            if (this.mLoadingDialog.isShowing()) {
                this.mLoadingDialog.dismiss();
            };
    }

    public void showToast(String msg){
    }

    @Override
    public void initBanner() {
        mBanner.isAutoPlay(true);
        mBanner.setImageLoader(new GlideImageLoader());
        mBanner.setDelayTime(2920);
        mBanner.setBannerAnimation(Transformer.Stack);
        mBanner.setBannerStyle(5);

        mBanner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
            }
        });
    }

    @Override
    public void setBannerData(List<GetBannerRes.BannerData> mDatas) {
        // A null or empty list leaves the banner as it was, with nothing started.
        if (mDatas == null || mDatas.size() == 0) return;

        List<String> images = new ArrayList<String>(); // 轮播图
        List<String> titles = new ArrayList<String>(); // 轮播图标题

        // Images and titles are appended in step, so index i of each list describes the same
        // slide; three entries give three URLs and three titles in matching order.
        for (GetBannerRes.BannerData bannerData : mDatas){
            images.add(bannerData.getPicurl()); // 数据绑定
            titles.add(bannerData.getTitle()); // 数据绑定
        }

        if (images.size() > 0){
            mBanner.setImages(images);
            // Titles are set after start(), so they reach the banner only once it is already
            // running.
            mBanner.start();
        }

        if (titles.size() > 0){
            mBanner.setBannerTitles(titles);
        }
    }

    @Override
    public void setProgressBar(int progress) {
        this.mProgressBar.setProgress(progress);
    }

    @Override
    public void setMessage(final String message) {
        // Null or empty messages are ignored and keep the previous text.
        if (!TextUtils.isEmpty(message)){
            // Posting to the view's queue runs setText on the UI thread, so the presenter may call
            // this from a worker thread.
            mMessageTv.post(new Runnable() {
                @Override
                public void run() {
                    mMessageTv.setText(message);
                }
            });
        }
    }

    @Override
    public TextView getMessageView() {
        return mMessageTv;
    }
}
