package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManager;

/**
 * Stand-in for the xUtils3 library's entry class (no registry serves xUtils3): only the members
 * the app calls, written from its callers.
 */
public final class x {

	private static final HttpManager httpManager = new HttpManager();

	private x() {
	}

	public static HttpManager http() {
		return httpManager;
	}

	public static class Ext {

		static Application app;

		public static void init(Application app) {
			Ext.app = app;
		}
	}
}
