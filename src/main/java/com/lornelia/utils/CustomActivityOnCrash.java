package com.lornelia.utils;

import android.content.Context;

import com.lornelia.utils.disklrucache.TextCache;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash capture: an uncaught exception's stack trace is saved (pref crash_msg, through TextCache)
 * for the next start to upload, then the previous handler gets the exception.
 */
public class CustomActivityOnCrash {

	public static void install(Context context) {
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (oldHandler instanceof CrashHandler) {
			return;
		}
		// TextCache makes a Handler when first loaded, so it is loaded here on the main thread.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context.getApplicationContext(),
				TextCache.init(), oldHandler));
	}

	private static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final Context context;
		private final TextCache textCache;
		private final Thread.UncaughtExceptionHandler oldHandler;

		CrashHandler(Context context, TextCache textCache, Thread.UncaughtExceptionHandler oldHandler) {
			this.context = context;
			this.textCache = textCache;
			this.oldHandler = oldHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			try {
				StringWriter writer = new StringWriter();
				throwable.printStackTrace(new PrintWriter(writer));
				textCache.saveCrashMsg(writer.toString(), context);
			} catch (Throwable e) {
				Log.e("BY", "CustomActivityOnCrash-->save crash failed: " + e.getMessage());
			}
			if (oldHandler != null) {
				oldHandler.uncaughtException(thread, throwable);
			}
		}
	}
}
