/*
 * Shows WeChat and Alipay QR codes for paying the amount passed in the "totalMoney" extra.
 * onCreate shows a progress dialog and starts two parallel chains, one per payment type. In each
 * chain, a worker thread fetches the QR data string through DLUtils and posts it to the handler.
 * The handler then starts a second thread that downloads and decodes the QR image, and that thread
 * posts again once the bitmap is ready. onDestroy removes queued messages and sets handler to
 * null, so worker threads that finish late stop posting.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RechargeTypeActivity extends BaseActivity  {
	/**
	 * The QR data string from the server is appended after this prefix, followed by "&type=wx" or
	 * "&type=zfb" for the matching image.
	 */
	private static final String URL_QR_IMG = "http://pay.example/api/WxpayAPI/example/qrcode_box.php?data=";
	private ImageView imgAliQR;
	private ImageView imgWeixinQR;
	private TextView tvAliPayMoney;
	private TextView tvWeixinPayMoney;
	private Dialog dialogLinking;
	private String strUserName;
	private String strMoney;
	/**
	 * Counts the QR images delivered to the handler; the progress dialog closes only when the
	 * count reaches 2.
	 */
	private int nIsOver = 0;
	private Bitmap weixinBitmap;      //微信二维码图像对象
	private Bitmap aliBitmap;         //支付宝二维码图像对象
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Runs on the main thread. Codes 45 and 46 carry the WeChat and Alipay data strings,
			// and 47 and 48 signal that the matching bitmap has been stored.
			switch (msg.what) {
			case 45:
				String strWeixinResult = msg.obj.toString();
				Log.d("BY", "RechargeTypeActivity-->strWeixinResult = "
						+ strWeixinResult);
				setWeixinQR(strWeixinResult);
				break;
			case 46:
				String strAliResult = msg.obj.toString();
				Log.d("BY", "RechargeTypeActivity-->strAliResult = "
						+ strAliResult);
				setAliRechargeQR(strAliResult);
				break;

				case 47:
					nIsOver++;
					// Whichever image arrives second closes the dialog. For example, Alipay
					// arriving first makes the count 1, and WeChat arriving next makes it 2.
					if(dialogLinking != null && dialogLinking.isShowing() && nIsOver == 2){
						dialogLinking.dismiss();
					}
					imgWeixinQR.setImageBitmap(weixinBitmap);
					break;
				case 48:
					nIsOver ++;
					if(dialogLinking != null && dialogLinking.isShowing() && nIsOver == 2){
						dialogLinking.dismiss();
					}
					imgAliQR.setImageBitmap(aliBitmap);
					break;
			}
		}
	};
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_type);
        initView();
        // initView runs first because it sets strMoney, and the worker threads started below need
        // both strMoney and strUserName.
        strUserName = SaveInfo.getStringValue("user_name",
				RechargeTypeActivity.this);
		dialogLinking = DLUtils.getProgressDialog(RechargeTypeActivity.this,
				getString(R.string.paytype_screen_qr_producing));
		dialogLinking.show();
		getWeixinRechargeQR();
		getAliRechargeQR();
		
	}
	
	public void initView(){
		super.initView();
		tvTittle.setText(getString(R.string.recharge_type_screen_title));
		tvAliPayMoney = (TextView) findViewById(R.id.rechargetype_screen_id_alipay_money);
		tvWeixinPayMoney = (TextView) findViewById(R.id.rechargetype_screen_id_weixin_money);
		imgAliQR = (ImageView)findViewById(R.id.rechargetype_screen_id_alipay_img);
		imgWeixinQR = (ImageView)findViewById(R.id.rechargetype_screen_id_weixin_img);
		strMoney = this.getIntent().getStringExtra("totalMoney");
		if (strMoney != null) {
			Log.d("BY", "PayTypeActivity-->strMoney = " + strMoney);
			tvAliPayMoney.setText(String.format(
					getString(R.string.recharge_type_screen_pay_money),
					strMoney));
			tvWeixinPayMoney.setText(String.format(
					getString(R.string.recharge_type_screen_pay_money),
					strMoney));

		}
	}
	
	/** 获取微信充值二维码数据 **/
	private void getWeixinRechargeQR() {
		// Without a network no thread is started, and an error dialog replaces the progress
		// dialog.
		if (!NetWorkInfo.isNetworkConnected(RechargeTypeActivity.this)) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showDialog(RechargeTypeActivity.this,
					getString(R.string.dlg_error_bad_network));
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strResult = DLUtils.getWeixinRechargeQR(strUserName,
						strMoney);
				// handler is null after onDestroy, so a reply that arrives after the screen has
				// closed is dropped.
				if(handler != null){
					Message msg = handler.obtainMessage();
					msg.what = 45;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/** 下载微信充值二维码图像 **/
	private void setWeixinQR(String strQRResult) {
		// A null or empty data string gives no image URL to build, so the dialog closes and a
		// server-busy error is shown.
		if (strQRResult == null || strQRResult.equals("")) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showDialog(RechargeTypeActivity.this,
					getString(R.string.dlg_error_server_busy));
			return;
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
						URL url = new URL(URL_QR_IMG+strQRResult+"&type=wx");
						Log.d("BY", "RechargeTypeActivity-->WeixinUrlPath = "
								+ URL_QR_IMG+strQRResult+"&type=wx");
					InputStream is = url.openStream();
					// The bitmap field is assigned before message 47 is posted, so the handler
					// always reads the finished image.
					weixinBitmap = BitmapFactory.decodeStream(is);
					if(handler != null){
						handler.sendEmptyMessage(47);
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/** 获取支付宝充值二维码数据 **/
	private void getAliRechargeQR() {
		// Same check as in the WeChat chain; when offline, each chain shows its own error dialog.
		if (!NetWorkInfo.isNetworkConnected(RechargeTypeActivity.this)) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showDialog(RechargeTypeActivity.this,
					getString(R.string.dlg_error_bad_network));
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strResult = DLUtils.getAliRechargeQR(strUserName,
						strMoney);
				if(handler != null){
					Message msg = handler.obtainMessage();
					msg.what = 46;
					msg.obj = strResult;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/** 下载支付宝充值二维码图像 **/
	private void setAliRechargeQR(String strAliResult) {
		// Mirrors setWeixinQR, but for the Alipay image, which is signalled with code 48.
		if (strAliResult == null || strAliResult.equals("")) {
			if (dialogLinking != null && dialogLinking.isShowing()) {
				dialogLinking.dismiss();
			}
			DLUtils.showDialog(RechargeTypeActivity.this,
					getString(R.string.dlg_error_server_busy));
			return;
		}
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
				    URL url = new URL(URL_QR_IMG+strAliResult+"&type=zfb");
					Log.d("BY", "RechargeTypeActivity-->AliUrlPath = "
							+ URL_QR_IMG+strAliResult+"&type=zfb");
					InputStream is = url.openStream();
					aliBitmap = BitmapFactory.decodeStream(is);
					if(handler != null){
						handler.sendEmptyMessage(48);
					}
					is.close();
				} catch (MalformedURLException e) {
					Log.d("BY","RechargeTypeActivity1-->MalformedURLException e = "+e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("BY","RechargeTypeActivity1-->IOException e = "+e.getMessage());
					e.printStackTrace();
				}
			}}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialogLinking != null && dialogLinking.isShowing()) {
			dialogLinking.dismiss();
		}
		// Pending codes are removed before handler is set to null, so queued messages cannot
		// update the views of a destroyed activity.
		handler.removeMessages(45);
		handler.removeMessages(46);
		handler.removeMessages(47);
		handler.removeMessages(48);
		handler = null;
	}

}
