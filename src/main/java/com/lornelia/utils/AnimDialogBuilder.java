/*
 * A full-window dialog whose views come from one layout inflated and looked up in init, then
 * configured through chained with... methods that each return the same instance. getInstance
 * builds a new dialog with a fixed style on every call and keeps it in a static field; callers
 * chain title, message, colors, icon, buttons and custom content, then show it.
 * withPositionBtnText and withNegativeBtnText make a button visible only for non-empty text, and
 * dismiss sets both buttons to GONE, so an instance shown again needs its button texts set again.
 * The isCancelalbe flag, written by the two cancelable methods, decides whether a tap on the root
 * view dismisses the dialog.
 */
package com.lornelia.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.R;

public class AnimDialogBuilder extends Dialog implements android.content.DialogInterface {
	private static Context mTempContext;
	/**
	 * Replaced by every getInstance call, so it holds only the most recently created dialog.
	 */
	private static volatile AnimDialogBuilder INSTANCE = null;

	private LinearLayout mRootViewLl;
	private LinearLayout mParentPanelLl, mTopPanelLl, mMsgPanelLl;
	private ImageView mDialogIconImg;
	private TextView mDialogTitleTv, mDialogMsgTv;
	private View mDivider;
	private Button mNegativeBtn;
	private Button mPositiveBtn;
	private FrameLayout mContentPanelLl;
	private View mDialogView;

	private int mDuration = -1;
	private int mOrientation = 1;
	/**
	 * Shared by isCancelableOnTouchOutSide and isCancelable, so the later call wins; the root
	 * click listener reads it at tap time.
	 */
	private boolean isCancelalbe = false;
	private int mEffectType = -1;

	private static final String defTextColor = "#FFFFFFFF";
	private static final String defDividerColor = "#11000000";
	private static final String defMsgColor = "#FFFFFFFF";
	private static final String defDialogColor = "#FFE74C3C";

	// 每次调用都创建新的对话框
	public static AnimDialogBuilder getInstance(Context tempContext) {
		// A previous instance is neither reused nor dismissed here; callers that want one dialog
		// on screen must dismiss the old one themselves.
		INSTANCE = new AnimDialogBuilder(tempContext,
				R.style.style_dialog_untran);
		return INSTANCE;
	}

	public AnimDialogBuilder(Context context) {
		super(context);
		init(context);
	}

	public AnimDialogBuilder(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	private void init(Context context) {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);// 允许对话框获取焦点和输入法
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

		// Inflated with a null root, so the layout is attached only through setContentView below.
		mDialogView = View.inflate(context, R.layout.dialog_anim_layout, null);

		mRootViewLl = (LinearLayout) mDialogView
				.findViewById(R.id.ll_dialog_root_view);
		mParentPanelLl = (LinearLayout) mDialogView
				.findViewById(R.id.ll_parent_panel);
		mTopPanelLl = (LinearLayout) mDialogView.findViewById(R.id.ll_top_panel);
		mDialogIconImg = (ImageView) mDialogView
				.findViewById(R.id.iv_dialog_icon);
		mDialogTitleTv = (TextView) mDialogView
				.findViewById(R.id.tv_dialog_title);
		mDivider = mDialogView.findViewById(R.id.view_title_divider);
		mMsgPanelLl = (LinearLayout) mDialogView.findViewById(R.id.ll_msg_panel);
		mDialogMsgTv = (TextView) mDialogView.findViewById(R.id.tv_dialog_message);
		mContentPanelLl = (FrameLayout) mDialogView.findViewById(R.id.frame_content_panel);

		mNegativeBtn = (Button) mDialogView.findViewById(R.id.btn_cancel);
		mPositiveBtn = (Button) mDialogView.findViewById(R.id.btn_ok);
		// The lookups above use the inflated view directly; if an id were absent, findViewById
		// would return null and the first with... call touching that view would throw
		// NullPointerException.
		setContentView(mDialogView);

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Runs on every show, so the root view is visible whenever the dialog appears.
				mRootViewLl.setVisibility(View.VISIBLE);
			}
		});
		// Because onCreate makes the window fill the screen, taps outside the visible panel land
		// on this root view; they dismiss only while isCancelalbe is true.
		mRootViewLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCancelalbe) {
					dismiss();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs when the dialog is first shown, so the window takes MATCH_PARENT size only
		// from then on.
		WindowManager.LayoutParams lay = this.getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(lay);
	}

	/**
	 * Resets only the title, divider, message and panel colors; text, icon, buttons and custom
	 * content keep their current values.
	 */
	public void toDefault() {
		mDialogTitleTv.setTextColor(Color.parseColor(defTextColor));
		mDivider.setBackgroundColor(Color.parseColor(defDividerColor));
		mDialogMsgTv.setTextColor(Color.parseColor(defMsgColor));

		mParentPanelLl.setBackgroundColor(Color.parseColor(defDialogColor));
	}

	public AnimDialogBuilder withDividerColor(String colorString) {
		mDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * The int is passed straight to setBackgroundColor as an ARGB color value, so a color resource
	 * id must first be resolved to its color; the same holds for the other int color overloads.
	 */
	public AnimDialogBuilder withDividerColor(int colorResId) {
		mDivider.setBackgroundColor(colorResId);
		return this;
	}

	public AnimDialogBuilder withTitle(CharSequence title) {
		// toggleView hides the panel only for null; for an empty string the panel stays visible
		// and setText is skipped, so the previous title remains.
		toggleView(mTopPanelLl, title);
		if (!TextUtils.isEmpty(title)) {
			mDialogTitleTv.setText(title);
		}
		return this;
	}

	public AnimDialogBuilder withTitleColor(String colorString) {
		mDialogTitleTv.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public AnimDialogBuilder withTitleColor(int colorResId) {
		mDialogTitleTv.setTextColor(colorResId);
		return this;
	}

	public AnimDialogBuilder withMessage(CharSequence msg) {
		// Same rule as withTitle: null hides the message panel, while an empty string shows it
		// with the old text.
		toggleView(mMsgPanelLl, msg);
		if (!TextUtils.isEmpty(msg)) {
			mDialogMsgTv.setText(msg);
		}
		return this;
	}

	public AnimDialogBuilder withMessageColor(String colorString) {
		mDialogMsgTv.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public AnimDialogBuilder withMessageColor(int colorResId) {
		mDialogMsgTv.setTextColor(colorResId);
		return this;
	}

	public AnimDialogBuilder withDialogColor(String colorString) {
		mParentPanelLl.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	public AnimDialogBuilder withDialogColor(int colorResId) {
		mParentPanelLl.setBackgroundColor(colorResId);
		return this;
	}

	public AnimDialogBuilder withIcon(Drawable addCustomIcon) {
		mDialogIconImg.setImageDrawable(addCustomIcon);
		return this;
	}

	public AnimDialogBuilder withIcon(int drawableResId) {
		mDialogIconImg.setImageResource(drawableResId);
		return this;
	}

	public AnimDialogBuilder withDuration(int duration) {
		mDuration = duration;
		return this;
	}

	public AnimDialogBuilder withEffect(int effect) {
		mEffectType = effect;
		return this;
	}

	/**
	 * Sets up the positive button; empty or null text leaves both its visibility and its label
	 * unchanged.
	 */
	public AnimDialogBuilder withPositionBtnText(String text) {
		if (!TextUtils.isEmpty(text)) {
			mPositiveBtn.setVisibility(View.VISIBLE);
			mPositiveBtn.setText(text);
		}
		return this;
	}

	public AnimDialogBuilder withNegativeBtnText(String text) {
		if (!TextUtils.isEmpty(text)) {
			mNegativeBtn.setVisibility(View.VISIBLE);
			mNegativeBtn.setText(text);
		}
		return this;
	}

	/**
	 * The listener replaces any earlier one and does not dismiss the dialog; it must call dismiss
	 * itself if the dialog should close.
	 */
	public AnimDialogBuilder withPositionBtnClick(final View.OnClickListener click) {
		mPositiveBtn.setOnClickListener(click);
		return this;
	}

	public AnimDialogBuilder withNegativeBtnClick(final View.OnClickListener click) {
		mNegativeBtn.setOnClickListener(click);
		return this;
	}

	/**
	 * Only one custom view is kept: any existing children are removed first. Inflating with a null
	 * root drops the layout parameters declared on the layout's top element.
	 */
	public AnimDialogBuilder setCustomView(int resId, Context context) {
		View customView = View.inflate(context, resId, null);
		if (mContentPanelLl.getChildCount() > 0) {
			mContentPanelLl.removeAllViews();
		}
		mContentPanelLl.addView(customView);
		mContentPanelLl.setVisibility(View.VISIBLE);
		mParentPanelLl.requestLayout();
		return this;
	}

	/**
	 * The view must not already have a parent, or addView throws IllegalStateException.
	 */
	public AnimDialogBuilder setCustomView(View view) {
		if (mContentPanelLl.getChildCount() > 0) {
			mContentPanelLl.removeAllViews();
		}
		mContentPanelLl.addView(view);
		mContentPanelLl.setVisibility(View.VISIBLE);
		mParentPanelLl.requestLayout();
		return this;
	}

	public AnimDialogBuilder isCancelableOnTouchOutSide(boolean cancelable) {
		isCancelalbe = cancelable;
		// Also makes outside touches cancel at the window level, in addition to the root click
		// check.
		this.setCanceledOnTouchOutside(isCancelalbe);
		return this;
	}

	public AnimDialogBuilder isCancelable(boolean cancelable) {
		isCancelalbe = cancelable;
		// setCancelable also controls whether the back key closes the dialog.
		this.setCancelable(isCancelalbe);
		return this;
	}

	public AnimDialogBuilder withFullScreen() {
		// The cast assumes the panel sits inside a LinearLayout; any other parent would throw
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mParentPanelLl.getLayoutParams();
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		mParentPanelLl.setLayoutParams(params);
		return this;
	}

	private void toggleView(View view, Object obj) {
		// Decides visibility by null only; content is not inspected.
		if (obj == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		// Buttons are hidden after the dialog closes, so the next show displays only buttons given
		// text again.
		super.dismiss();
		mPositiveBtn.setVisibility(View.GONE);
		mNegativeBtn.setVisibility(View.GONE);
	}
}
