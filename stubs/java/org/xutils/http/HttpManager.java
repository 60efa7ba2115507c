package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for xUtils3's HTTP manager (no registry serves xUtils3): a form POST over
 * HttpURLConnection on a worker thread, with the callbacks on the main thread.
 */
public class HttpManager {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Unlike xUtils3, whose post returns a Callback.Cancelable, this stub returns nothing and
	 * never calls onCancelled; each request gets its own thread.
	 */
	public void post(final RequestParams params, final Callback.CommonCallback<String> callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = null;
				Throwable error = null;
				try {
					result = doPost(params);
				} catch (Throwable t) {
					error = t;
				}
				final String res = result;
				final Throwable ex = error;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (ex == null) {
							try {
								callback.onSuccess(res);
							} catch (Throwable t) {
								callback.onError(t, true);
							}
						} else {
							callback.onError(ex, false);
						}
						callback.onFinished();
					}
				});
			}
		}).start();
	}

	private static String doPost(RequestParams params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (String[] field : params.getBodyParams()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(field[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(params.getUri()).openConnection();
		try {
			conn.setConnectTimeout(params.getConnectTimeout());
			conn.setReadTimeout(params.getConnectTimeout());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + params.getUri());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
