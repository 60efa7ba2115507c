package com.lornelia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.lornelia.cloudtv.R;

import java.io.File;

/**
 * The logged-in user's portrait, kept as <filesDir>/<user_name>.jpg.
 */
public class HeadPortrait {

	/**
	 * Asks the server for the portrait URL and downloads it on a worker thread. The handler gets
	 * what=9 with arg1 = percent (100 once the file is in place), or what=10 on failure.
	 */
	public static void getHeadPortrait(Context context, final Handler handler) {
		final String strUserName = SaveInfo.getStringValue(SaveInfo.USER_NAME, context);
		final String strPassword = SaveInfo.getStringValue(SaveInfo.PASSWORD, context);
		final String strDir = context.getFilesDir().getAbsolutePath();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strUrl = DLUtils.getHeadPortrait(strUserName, strPassword);
				Log.d("BY", "HeadPortrait-->url = " + strUrl);
				new DownLoadFileThread(strUrl, strUserName + ".jpg", strDir, handler).run();
			}
		}).start();
	}

	/**
	 * Shows the saved portrait when logged in, else the default one.
	 */
	public static void setHeadPortrait(Context context, ImageView imageView) {
		Bitmap bitmap = null;
		if (Constants.bLogin) {
			File file = new File(context.getFilesDir(), SaveInfo.getStringValue(SaveInfo.USER_NAME, context) + ".jpg");
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.menu_head_portrait_not_login);
		}
	}
}
