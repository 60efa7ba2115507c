/*
 * Shows a shop screen whose titles, price text and QR code come from one server request made in
 * onCreate. A worker thread fetches the info and posts it as message 62 to shopHandle, which
 * passes it to handleShopInfo on the UI thread. There the JSON fields are cached in SaveInfo under
 * shop_screen_ keys and written to the views, and setPrice formats the price text with
 * struck-through parts.
 */
package com.lornelia.cloudtv;

import android.annotation.TargetApi;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.QRCodeMaker;
import com.lornelia.utils.SaveInfo;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ShopActivity extends BaseActivity {
	private TextView tvPackage;
	private TextView tvShopTitle;
	private TextView tvShopSubTitle;
	private TextView tvPackageTitle;
	private ImageView imgQRCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		initView();
		tvTittle.setText(getString(R.string.shop_screen_title));
		tvPackage=(TextView)findViewById(R.id.package1);
		tvShopTitle=(TextView)findViewById(R.id.shop_title);
		tvShopSubTitle=(TextView)findViewById(R.id.shop_subtitle);
		tvPackageTitle=(TextView)findViewById(R.id.package_title);
		imgQRCode=(ImageView)findViewById(R.id.shop_dimensional_code);
		new Thread(new Runnable() {
					@Override
					public void run() {
						String strShopInfo = DLUtils.getTVShopInfo();
						if (shopHandle != null) {
							Message msg = shopHandle.obtainMessage();
							msg.what =62;
							msg.obj = strShopInfo;
							shopHandle.sendMessage(msg);
						}
					}
		}).start();
	}
	/**
	 * Created during construction on the UI thread, so handleMessage and the view updates it
	 * triggers run there.
	 */
	Handler shopHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case 62:
					handleShopInfo((String)msg.obj);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * An empty reply while offline gives a network toast; an empty reply while online does nothing
	 * and leaves the views as laid out.
	 */
	private void handleShopInfo(String strShopInfo) {
		Log.d("BY", "ShopActivity-->strShopInfo = " + strShopInfo);
		if ((strShopInfo == null || strShopInfo.equals("")) && !NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(this,getResources().getString(R.string.dlg_error_bad_network));
		} else if (strShopInfo != null && !strShopInfo.equals("")) {
			JSONObject json;
			try {
				json = new JSONObject(strShopInfo);
				String strQRCode = json.getString("qrcode");
				String strTitle = json.getString("str1").trim();
				String strSubTitle = json.getString("str2").trim();
				String strPackageTitle = json.getString("str3").trim();
				String strPackage = json.getString("str4").trim();

				// Cached before the views are set, so the values persist even if a later view
				// update fails.
				SaveInfo.saveStringInfo("shop_screen_qrcode", strQRCode, this);
				SaveInfo.saveStringInfo("shop_screen_title", strTitle, this);
				SaveInfo.saveStringInfo("shop_screen_subtitle", strSubTitle, this);
				SaveInfo.saveStringInfo("shop_screen_package_title", strPackageTitle, this);
				SaveInfo.saveStringInfo("shop_screen_package", strPackage, this);

				tvShopTitle.setText(strTitle);
				tvShopSubTitle.setText(strSubTitle);
				tvPackageTitle.setText(strPackageTitle);
				Log.d("JP", "ShopActivity-->strTitle = " + strTitle + " , strSubTitle = " + strSubTitle
						+ " , strPackageTitle = " + strPackageTitle + " , strPackage = " + getString(R.string.shop_screen_package1));
				setPrice(strPackage);
				// The QR image is built from the qrcode field at size 300.
				imgQRCode.setImageDrawable(new BitmapDrawable(QRCodeMaker.createQRCode(strQRCode, 300)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// text between <s> and </s> is shown struck through
	private void setPrice(String strPrice) {
		tvPackage.setText("");
		Log.d("JP", "ShopActivity==>strPrice = " + strPrice);
		// For example "30 <s>50</s> off" splits into "30 " and "50</s> off"; the first piece is
		// appended plain, then "50" is struck through and " off" is appended plain.
		String[] str = strPrice.split("<s>");
		SpannableString spanString;
		Log.d("JP", "ShopActivity==>str.leng:" + str.length);
		for (int i = 0; i < str.length; i++) {
			if (i == 0) {
				tvPackage.append(str[i]);
			} else {
				String[] newStr = str[i].split("</s>");
				spanString = new SpannableString(newStr[0]);
				spanString.setSpan(new StrikethroughSpan(), 0, newStr[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvPackage.append(spanString);
				// A piece with no closing tag is struck through to its end.
				if (newStr.length > 1)
					tvPackage.append(newStr[1]);
			}
		}
	}
}
