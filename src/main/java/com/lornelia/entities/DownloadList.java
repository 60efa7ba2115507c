package com.lornelia.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The one download queue shared by the file screens, DownloadService and SaveInfo.
 */
public class DownloadList {

	private static DownloadList mInstance;

	private final List<DownloadItem> listDownloadItems = new ArrayList<DownloadItem>();

	private DownloadList() {
	}

	public static synchronized DownloadList getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadList();
		}
		return mInstance;
	}

	public List<DownloadItem> getListDownloadItems() {
		return listDownloadItems;
	}
}
