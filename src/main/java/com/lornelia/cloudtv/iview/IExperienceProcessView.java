/*
 * Declares the screen callbacks a presenter drives: set up the banner, fill it with a list of
 * banner entries, expose the message TextView, and update the step progress and message text.
 */
package com.lornelia.cloudtv.iview;

import android.widget.TextView;

import com.lornelia.base.IBaseView;
import com.lornelia.cloudtv.io.experienceprocess.GetBannerRes;

import java.util.List;

//体验流程 view
public interface IExperienceProcessView extends IBaseView {
	//初始化 Banner
	public void initBanner();

	//设置滚动界面 View 内容
	public void setBannerData(List<GetBannerRes.BannerData> data);

	public TextView getMessageView();

	public void setProgressBar(int nCurStep);

	public void setMessage(String strMessage);
}
