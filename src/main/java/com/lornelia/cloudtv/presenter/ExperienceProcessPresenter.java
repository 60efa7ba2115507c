/*
 * Drives a simulated loading screen while the server prepares a trial account. onCreate requests
 * banner data and starts a one-second timer that advances a progress bar over 120 ticks and polls
 * SiteApi.getUserStatus on every third tick. The user-state callback decides the outcome: status
 * 100 stores the account and connects, 101 or 102 shows the server message and ends the activity,
 * and 103 changes the progress text. If no outcome arrives by tick 120, a timeout dialog is shown,
 * and dismissing it finishes the activity. The timer thread and the callbacks both read mNumber,
 * mMessage and the shared dialog, and onDestory cancels the timer.
 */
package com.lornelia.cloudtv.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.lornelia.base.IActivityPresenter;
import com.lornelia.cloudtv.ExperienceProcessActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.api.SiteApi;
import com.lornelia.cloudtv.api.listener.OnGetExperienceBannerDataListener;
import com.lornelia.cloudtv.api.listener.OnGetUserStateListener;
import com.lornelia.cloudtv.io.experienceprocess.GetBannerRes;
import com.lornelia.cloudtv.io.experienceprocess.GetUserStateRes;
import com.lornelia.cloudtv.iview.IExperienceProcessView;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.CommonDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ExperienceProcessPresenter implements IActivityPresenter, OnGetExperienceBannerDataListener, OnGetUserStateListener {

    public final ExperienceProcessActivity mActivity;
    public final IExperienceProcessView mIView;

    /**
     * One Timer runs the single task below. A cancelled Timer cannot schedule again, so the
     * progress run happens at most once per presenter.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Prefix for the percentage text. It is set in onCreate and replaced by a status-103 message.
     */
    private String mMessage;
    /**
     * Tick counter from 0 to 120. At one tick per second, the timeout comes after about two
     * minutes.
     */
    private int mNumber = 0;

    public ExperienceProcessPresenter(ExperienceProcessActivity activity, IExperienceProcessView iExperienceProcessView) {
        mActivity = activity;
        dialog = new CommonDialog(mActivity);
        mIView = iExperienceProcessView;
        mTimer = new Timer();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks 1 through 120 update the bar, and the run after mNumber reaches 120 takes
                // the timeout branch.
                if (mNumber < 120) {
                    mNumber++;
                    // Integer percentage of 120 ticks, truncated: tick 1 gives 0, tick 60 gives
                    // 50, tick 119 gives 99 and tick 120 gives 100.
                    int progress = (int) (((double) mNumber) / 120 *100);
                    mIView.setProgressBar(progress);
                    mIView.setMessage(mMessage + progress + "%");
                    // Polls on ticks 3, 6, 9 and so on up to 120, which makes 40 polls, and passes
                    // this presenter as the listener for the replies.
                    if (mNumber%3 == 0) {
                        SiteApi.getUserStatus(ExperienceProcessPresenter.this);
                    }
                } else {
                    // Resetting mNumber inside this call does not end the current run, which still
                    // goes on to post the dialog.
                    cancelTimerIsSucess(false);
                    // The task runs on the Timer's own thread, so the dialog is posted to the
                    // message view to run on that view's UI thread.
                    mIView.getMessageView().post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.showOneBtnDialog(mActivity.getString(R.string.access_server_resouces_timeout), mActivity.getString(R.string.action_ok), new CommonDialog.OneBtnListener() {
                                @Override
                                public void oneBtnClicked() {
                                    dialog.dismiss();
                                }
                            });
                            // The OK button only dismisses, so this listener is what finishes the
                            // activity for the button and for any other dismissal.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mActivity.finish();
                                }
                            });
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the timer is scheduled with zero delay, so the first tick already has its
        // prefix.
        mMessage = mActivity.getString(R.string.server_loading);;
        SiteApi.getExperienceBanner(this);
        mTimer.schedule(mTimerTask, 0, 1000);
        mIView.initBanner();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestory() {
        // Stops all later ticks, so no poll or view update follows destruction; a tick already
        // running still completes.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Ends the progress run either way. The bar is forced to 100 even on failure, while the text
     * shows the success string with 100% or the failed string with 0%.
     */
    private void cancelTimerIsSucess(boolean success) {
        if (mTimer != null) {
            mIView.setProgressBar(100);
            mTimer.cancel();
            mNumber = 0;
            if (success) {
                mIView.setMessage(mActivity.getString(R.string.loading_success) + 100 + "%");
            } else {
                mIView.setMessage(mActivity.getString(R.string.loading_failed) + 0 + "%");
                
            }
        }

    }
    final CommonDialog dialog;

    @Override
    public void onSaveInstanceState(Bundle mSavedInstanceState) {

    }

    @Override
    public void OnGetBannerDataSuccess(String res) {

    }

    @Override
    public void OnGetBannerDataSuccess(GetBannerRes res) {
        // Data reaches the view only on success with a non-empty list; otherwise the banner stays
        // as initBanner left it.
        if (res.getSuccess()) {
            if (res.getData() != null && res.getData().size() > 0) {
                mIView.setBannerData(res.getData());
            }
        }
    }

    @Override
    public void OnGetBannerDataFaild(String resMsg) {

    }

    @Override
    public void OnGetUserStateSuccess(String res) {

    }

    @Override
    public void OnGetUserStateSuccess(GetUserStateRes res) {
        // Status 100 saves the name, the decrypted password and the domain, writes the connection
        // file, then connects. The activity finishes only if connRemote does not throw; otherwise
        // the install dialog is shown. The timer is stopped as a success in either case.
        if (res.getSuccess()) {
            // A successful reply with any other status is ignored, and polling continues on the
            // next third tick.
            if (res.getStatus() == 100) {
                String testUserName = res.getData().getUname();
                String testPwd = DLUtils.decryptionWithKey(res.getData().getPwd());
                String testServer = res.getData().getDomain();
                SaveInfo.saveStringInfo("testAccountPwd", testPwd, mActivity);
                SaveInfo.saveStringInfo("testAccountName", testUserName, mActivity);
                SaveInfo.saveStringInfo("testAccountServer", testServer, mActivity);
                Log.d("BY", "testUserName = " + testUserName + " , testServer = " + testServer);
                DLUtils.makeRdpFile(mActivity, testUserName, testPwd, testServer, "3389");
                try {
                    DLUtils.connRemote(mActivity);
                    mActivity.finish();
                } catch (Exception e) {
                    Log.e("BY", "connRemote--e = " + e.getMessage());
                    DLUtils.showInstallRDPDialog(mActivity);
                }
                cancelTimerIsSucess(true);
            }
        } else {
            // Statuses 101 and 102 end the flow: the button or any dismissal finishes the
            // activity, and the timer stops as a failure.
            if (res.getStatus() == 101 || res.getStatus() == 102) {
                final CommonDialog dialog = new CommonDialog(mActivity);
                dialog.showOneBtnDialog(res.getMsg()+"", mActivity.getString(R.string.action_ok), new CommonDialog.OneBtnListener() {
                    @Override
                    public void oneBtnClicked() {
                        mActivity.finish();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mActivity.finish();
                    }
                });
                cancelTimerIsSucess(false);
            } else if (res.getStatus() == 103) {
                if (!TextUtils.isEmpty(res.getMsg())) {
                    mMessage = res.getMsg();
                }
            }

        }
    }

    @Override
    public void OnGetUserStateFailed(String resMsg) {

    }
}
