package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push client SDK's notification builder (no registry serves it): keeps the
 * notification layout and settings the app gives it.
 */
public class CustomPushNotificationBuilder {

	private final int layoutId;
	private final int iconId;
	private final int titleId;
	private final int textId;
	private int flags;
	private int defaults;
	private int statusbarIcon;
	private int layoutDrawable;

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId,
			int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	public void setNotificationFlags(int flags) {
		this.flags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setStatusbarIcon(int statusbarIcon) {
		this.statusbarIcon = statusbarIcon;
	}

	public void setLayoutDrawable(int layoutDrawable) {
		this.layoutDrawable = layoutDrawable;
	}
}
