/*
 * Payment screen that shows the amount and two QR codes, Weixin and Ali, for the order id and
 * count passed in the intent. Each code goes through two background steps: a DLUtils request for a
 * payload string, posted as what 35 or 43, then a download of the QR image built from that
 * payload, posted as 36 or 44. One progress dialog stays up until both images have arrived,
 * counted in nIsOver. onDestroy removes pending messages and nulls the handler, which workers
 * check before posting.
 */
package com.lornelia.cloudtv;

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

public class PayTypeActivity extends BaseActivity {

    // 支付宝价钱显示
    private TextView tvAliPayMoney;

    // 微信价钱显示
    private TextView tvWeixinPayMoney;

    // 支付宝二维码
    private ImageView imgAliQR;

    // 微信二维码
    private ImageView imgWeixinQR;

    // 对话框提示
    private Dialog dialogLinking;

    // 已下载完成的二维码数
    private int nIsOver = 0;

    // 当前用户昵称
    private String strUserName;

    // 当前要支付的金额
    private String strMoney;
    /**
     * Written by download threads and read by handler cases 36 and 44; decodeStream gives null for
     * data it cannot decode, which leaves the view empty.
     */
    private Bitmap weixinBitmap;
    private Bitmap aliBitmap;

    // 当前要支付的id
    private String strId;
    /**
     * The "num" extra, sent with the user name and strId in both DLUtils QR requests.
     */
    private String strNum;

    /**
     * Intent extras are read before initView because it formats strMoney into both labels; both QR
     * requests then start at once and run in parallel.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_type);
        strMoney = getIntent().getStringExtra("totalMoney");
        strId = getIntent().getStringExtra("pid");
        strNum = getIntent().getStringExtra("num");

        initView();
        strUserName = SaveInfo.getStringValue("user_name", PayTypeActivity.this);
        dialogLinking = DLUtils.getProgressDialog(PayTypeActivity.this, getString(R.string.paytype_screen_qr_producing));
        dialogLinking.show();
        getWeixinPayQR();
        getAliPayQR();
    }

    /**
     * Dispatches on msg.what: 35 and 43 carry payloads that start the image downloads, 36 and 44
     * mean the matching bitmap is ready.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 35:
                    String strWeixinResult = msg.obj.toString();
                    Log.d("BY", "PayTypeActivity-->strWeixinResult = " + strWeixinResult);
                    setWeixinQR(strWeixinResult);
                    break;
                case 36:
                    // nIsOver counts finished images, so the dialog closes only when it reaches 2,
                    // whichever image arrives first.
                    nIsOver++;
                    if (dialogLinking != null && dialogLinking.isShowing() && nIsOver == 2) {
                        dialogLinking.dismiss();
                    }
                    imgWeixinQR.setImageBitmap(weixinBitmap);
                    break;
                case 43:
                    String strAliResult = msg.obj.toString();
                    Log.d("BY", "PayTypeActivity-->strAliResult = " + strAliResult);
                    setAliQR(strAliResult);
                    break;
                case 44:
                    nIsOver++;
                    if (dialogLinking != null && dialogLinking.isShowing() && nIsOver == 2) {
                        dialogLinking.dismiss();
                    }
                    imgAliQR.setImageBitmap(aliBitmap);
                    break;
            }

        }
    };

    public void initView() {
        super.initView();
        tvTittle.setText(getString(R.string.paytype_screen_title));
        tvAliPayMoney = (TextView) findViewById(R.id.paytype_screen_id_alipay_money);
        tvWeixinPayMoney = (TextView) findViewById(R.id.paytype_screen_id_weixin_money);
        imgAliQR = (ImageView) findViewById(R.id.paytype_screen_id_alipay_img);
        imgWeixinQR = (ImageView) findViewById(R.id.paytype_screen_id_weixin_img);
        // Without a totalMoney extra both labels keep their layout text.
        if (strMoney != null) {
            Log.d("BY", "PayTypeActivity-->strMoney = " + strMoney);
            tvAliPayMoney.setText(String.format(getString(R.string.paytype_screen_pay_money), strMoney));
            tvWeixinPayMoney.setText(String.format(getString(R.string.paytype_screen_pay_money), strMoney));
        }
    }

    private void setWeixinQR(final String strQRResult) {
        // A null or empty payload starts no download; the progress dialog is closed and the
        // server-busy dialog shown.
        if (strQRResult != null && !strQRResult.equals("")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 这里是调用微信二维码图片路径
                        URL url;
                        // The payload goes into the data query parameter, with type wx selecting
                        // the Weixin image.
                        url = new URL("http://qr.example/api/WxpayAPI/example/qrcode_box.php?data=" + strQRResult + "&type=wx");
                        Log.d("BY", "UrlPath = " + ("http://qr.example/api/WxpayAPI/example/qrcode_box.php?data=" + strQRResult + "&type=wx"));
                        InputStream is = url.openStream();
                        weixinBitmap = BitmapFactory.decodeStream(is);
                        if (handler != null) {
                            // Posted before the stream is closed; if opening or reading throws,
                            // the exception is only logged, no 36 is posted and nIsOver does not
                            // reach 2 from this image.
                            handler.sendEmptyMessage(36);
                        }
                        is.close();
                    } catch (MalformedURLException e) {
                        Log.d("BY", "PayTypeActivity-->MalformedURLException e = " + e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d("BY", "PayTypeActivity-->IOException e = " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            if (dialogLinking != null && dialogLinking.isShowing()) {
                dialogLinking.dismiss();
            }
            DLUtils.showDialog(PayTypeActivity.this, getString(R.string.dlg_error_server_busy));
        }
    }

    /**
     * Offline, the progress dialog is closed and an error dialog shown; getAliPayQR checks the
     * same, so being offline shows two error dialogs.
     */
    private void getWeixinPayQR() {
        if (!NetWorkInfo.isNetworkConnected(PayTypeActivity.this)) {
            if (dialogLinking != null && dialogLinking.isShowing()) {
                dialogLinking.dismiss();
            }
            DLUtils.showDialog(PayTypeActivity.this, getString(R.string.dlg_error_bad_network));
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The reply is posted as what 35 whatever it is; setWeixinQR then decides
                    // whether it is usable.
                    String strResult = DLUtils.getWeixinPayQR(strUserName, strNum, strId);
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 35;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }

    }

    /**
     * Same as getWeixinPayQR but calls DLUtils.getAliPayQR and posts what 43.
     */
    private void getAliPayQR() {
        if (!NetWorkInfo.isNetworkConnected(PayTypeActivity.this)) {
            if (dialogLinking != null && dialogLinking.isShowing()) {
                dialogLinking.dismiss();
            }
            DLUtils.showDialog(PayTypeActivity.this, getString(R.string.dlg_error_bad_network));
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String strResult = DLUtils.getAliPayQR(strUserName, strNum, strId);
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 43;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * Same as setWeixinQR with type zfb; the bitmap goes to aliBitmap and readiness is posted as
     * what 44.
     */
    private void setAliQR(final String strAliQRResult) {
        if (strAliQRResult != null && !strAliQRResult.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 这里是调用支付宝二维码图片路径
                        URL url;
                        url = new URL("http://qr.example/api/WxpayAPI/example/qrcode_box.php?data=" + strAliQRResult + "&type=zfb");
                        Log.d("BY", "PayTypeActivity-->UrlPath = " +("http://qr.example/api/WxpayAPI/example/qrcode_box.php?data=" + strAliQRResult + "&type=zfb"));
                        InputStream is = url.openStream();
                        aliBitmap = BitmapFactory.decodeStream(is);
                        if (handler != null) {
                            handler.sendEmptyMessage(44);
                        }
                        is.close();
                    } catch (MalformedURLException e) {
                        Log.d("BY", "PayTypeActivity-->MalformedURLException e1 = " + e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d("BY", "PayTypeActivity-->IOException e1 = " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            if (dialogLinking != null && dialogLinking.isShowing()) {
                dialogLinking.dismiss();
            }
            DLUtils.showDialog(PayTypeActivity.this, getString(R.string.dlg_error_server_busy));
        }
    }

    /**
     * The dialog is closed so it does not outlive the screen; pending messages are removed and the
     * handler nulled, so workers finishing later skip posting.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (dialogLinking != null && dialogLinking.isShowing()) {
            dialogLinking.dismiss();
        }
        handler.removeMessages(35);
        handler.removeMessages(36);
        handler.removeMessages(43);
        handler.removeMessages(44);
        handler = null;
    }

}
