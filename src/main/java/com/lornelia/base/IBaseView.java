/*
 * Declares the feedback a screen offers: toasts, loading indicators, loading dialogs and
 * exception, network and general error messages, with one network-error variant also taking a
 * click listener.
 */
package com.lornelia.base;

import android.view.View;

public interface IBaseView {
  void          showToast(String msg);

  void          showLoading(String title);


  void          hideLoading();

  void          showException(String msg);

  void          showNetError(String msg);

  void          showNetError(String msg, View.OnClickListener onClickListener);

  /**
   * 显示错误
   */
  void          showError(String msg);

  void          showLoadingDialog();

  void          hideLoadingDialog();
}
