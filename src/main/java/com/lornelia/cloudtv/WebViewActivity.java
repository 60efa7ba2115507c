package com.lornelia.cloudtv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app. Extras: "url", and "action": "post" posts to the URL, anything
 * else ("get") loads it. BACK goes back a page while there is one.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (WebView) getLayoutInflater().inflate(R.layout.activity_web, null);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		String strUrl = getIntent().getStringExtra("url");
		if ("post".equals(getIntent().getStringExtra("action"))) {
			webView.postUrl(strUrl, new byte[0]);
		} else {
			webView.loadUrl(strUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
