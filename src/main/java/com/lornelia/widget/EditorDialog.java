/*
 * Shows a text-input dialog through AnimDialogBuilder, used either to enter a conversion code or
 * to rename. The constructor inflates and sizes the layout and wires the three clickable views
 * once. Each show method sets the titles and hint, stores the result listener and shows the
 * builder. On OK the trimmed text goes to the listener together with the builder, and the dialog
 * stays open unless the listener dismisses it.
 */
package com.lornelia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornelia.cloudtv.R;
import com.lornelia.utils.AnimDialogBuilder;
import com.lornelia.utils.DLUtils;

public class EditorDialog implements View.OnClickListener {

    private AnimDialogBuilder mDialog;
    private TextView mTitle;
    public EditText mContentEt;
    private TextView mOkTv;
    private TextView mCancelTv;
    private View mCustomView;
    private LinearLayout mContentViewLl;
    private ImageView  imgBack;
    private TextView   mTitleTv;

    private OnResultListener mOnResultListener;


    public EditorDialog(Context context) {
        mDialog = AnimDialogBuilder.getInstance(context);
        mCustomView = View.inflate(context, R.layout.dialog_editor_layout, null);
        mContentViewLl = (LinearLayout) mCustomView.findViewById(R.id.ll_contentview);
        mTitle = (TextView) mCustomView.findViewById(R.id.tv_dialog_title);
        imgBack= (ImageView) mCustomView.findViewById(R.id.base_screen_return_img);
        mTitleTv= (TextView) mCustomView.findViewById(R.id.base_screen_return_title);
        mContentEt = (EditText) mCustomView.findViewById(R.id.et_dialog_input);
        mOkTv = (TextView) mCustomView.findViewById(R.id.tv_dialog_ok);
        mCancelTv = (TextView) mCustomView.findViewById(R.id.tv_dialog_cancel);
        mDialog.setCustomView(mCustomView);
        resizeDialog();
        // Outside touches do not close the dialog; only back, cancel or the listener can.
        mDialog.isCancelableOnTouchOutSide(false);
        mOkTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    /**
     * Only the titles and hint change; text left in the field by an earlier show on this instance
     * stays and hides the hint.
     */
    public void showPointsFor(OnResultListener onResultListener){
        this.mOnResultListener = onResultListener;
        mTitleTv.setText(mDialog.getContext().getString(R.string.hint_title_conversion));
        mTitle.setText(mDialog.getContext().getString(R.string.hint_input_conversion_code));
        mContentEt.setHint(mDialog.getContext().getString(R.string.hint_please_enter_the_conversion_code));
        mDialog.show();
    }


    public void showModifyName(String strContent, OnResultListener onResultListener){
        this.mOnResultListener = onResultListener;
        mTitleTv.setText(mDialog.getContext().getString(R.string.hint_rename));
        mTitle.setText(mDialog.getContext().getString(R.string.hint_verify_rename));
        // A non-empty current name is prefilled with the cursor at its end; otherwise the field
        // shows the name hint.
        if (!TextUtils.isEmpty(strContent)) {
            mContentEt.setText(strContent);
            mContentEt.setSelection(strContent.length());
        } else {
            mContentEt.setHint(mDialog.getContext().getString(R.string.hint_please_enter_the_name));
        }

        mDialog.show();
    }


    /**
     * dialog的宽高
     */
    private void resizeDialog() {

        // The root spans the longer screen side, and the content block takes 52 percent of it. On
        // a 1920x1080 screen the root is 1920 wide and the content is (int)(1920 * 0.52) = 998.
        int width = DLUtils.getScreenSize(mCustomView.getContext()).x * 1;
        int height = DLUtils.getScreenSize(mCustomView.getContext()).y * 1;

        ViewGroup.LayoutParams lp = mCustomView.getLayoutParams();
        lp.width = width > height ? width : height;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mCustomView.setLayoutParams(lp);
        LinearLayout.LayoutParams  mContentViewParams = (LinearLayout.LayoutParams) mContentViewLl.getLayoutParams();
        mContentViewParams.width = (int) (width > height ? width * 0.52 : height *  0.52);
        mContentViewLl.setLayoutParams(mContentViewParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and cancel both close the dialog without calling the listener.
            case R.id.base_screen_return_img:
                mDialog.dismiss();
                break;
            case R.id.tv_dialog_ok:
                // The text is trimmed, so input made only of spaces counts as empty and gets the
                // toast.
                String content = mContentEt.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    if (mOnResultListener != null) {
                        // The dialog is not dismissed here; the listener receives the builder and
                        // decides whether to close it.
                        mOnResultListener.onResultString(content, mDialog);
                    }
                } else {
                    Toast.makeText(mDialog.getContext(), mDialog.getContext().getString(R.string.input_is_empty), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_dialog_cancel:
                mDialog.dismiss();
                break;
        }
    }


    /**
     * Receives non-empty, trimmed text and the dialog builder, so the listener can dismiss the
     * dialog or keep it open.
     */
    public static interface OnResultListener {
        void onResultString(String content, AnimDialogBuilder dialog);
    }
}
