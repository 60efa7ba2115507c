/*
 * Binds a list of directory-entry maps to rows that each show the entry's name and an icon picked
 * by its "filetype" code. The row at position FileDirectoryFragment.TRAYSELECT is highlighted.
 */
package com.lornelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.fragment.FileDirectoryFragment;

import java.util.List;
import java.util.Map;

public class FileDirectoryAdapter extends BaseAdapter {

	Context context;
	List<Map<String, Object>> listFiles;

	public FileDirectoryAdapter(List<Map<String, Object>> listFiles,
			Context context) {
		this.listFiles = listFiles;
		this.context = context;
	}

	@Override
	public int getCount() {

		return listFiles.size();
	}

	@Override
	public Object getItem(int position) {

		return listFiles.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated; a recycled row reuses the holder stored in its tag, so text,
		// icon and background are set again below on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_file_directory, null);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.item_filedirectory_id_icon);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_filedirectory_id_file_tray);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> mapFile = listFiles.get(position);

		// "filetype" and "filename" must both be present, since equals and toString are called on
		// them.
		String strFileType = (String) mapFile.get("filetype");
		String strFileName = mapFile.get("filename").toString();

		holder.tvName.setText(strFileName);

		// Codes "0" to "6" each select an icon; any other code leaves the image unchanged.
		if (strFileType.equals("5")) {
			holder.imgIcon.setImageResource(R.drawable.file_file_tray);
		} else if (strFileType.equals("6")) {
			holder.imgIcon.setImageResource(R.drawable.file_share_tray);
		} else if (strFileType.equals("4")) {
			holder.imgIcon.setImageResource(R.drawable.file_my_document);
		} else if (strFileType.equals("3")) {
			holder.imgIcon.setImageResource(R.drawable.file_my_picture);
		} else if (strFileType.equals("2")) {
			holder.imgIcon.setImageResource(R.drawable.file_my_video);
		} else if (strFileType.equals("1")) {
			holder.imgIcon.setImageResource(R.drawable.file_my_music);
		} else if (strFileType.equals("0")) {
			holder.imgIcon.setImageResource(R.drawable.file_my_download);
		}

		// TRAYSELECT is read on every bind, so after it changes, notifyDataSetChanged moves the
		// highlight. Both branches set a background so a recycled row never keeps another row's
		// highlight.
		if (position == FileDirectoryFragment.TRAYSELECT) {
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.file_bule_focus));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.no_color));
		}

		return convertView;
	}

	private class ViewHolder {
		public ImageView imgIcon;
		public TextView tvName;
	}

}
