/*
 * Supplies the icon-and-label rows of a package menu. The constructor picks one of three pairs of
 * resource arrays by pkgType (0 test, 1 voi, 2 vdi) or uses empty arrays for any other value.
 * getView reads both arrays of the chosen pair at the same position, so each pair must line up
 * index by index.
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
import com.lornelia.utils.Log;

public class CloudPkgProduceMenuAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Drawable resource ids, with tags holding the matching string resource ids. Index i of both
	 * arrays describes the same menu item.
	 */
	private Integer[] imgViews; 
	private Integer[] tags;
	
	//体验产品的菜单项
	private Integer[] imgTestViews={R.drawable.cloudpkg_intergal_exchange,
								    R.drawable.cloudpkg_system_reset,
								    R.drawable.cloudpkg_redeem_code};
	/**
	 * Three items, paired by index with imgTestViews.
	 */
	private Integer[] testTags={R.string.cloudpkg_menu_intergal_exchange,
									 R.string.cloudpkg_menu_system_reset,
									 R.string.cloudpkg_menu_redeem_code};
	//voi产品的菜单项
	private Integer[] imgVoiViews={R.drawable.cloudpkg_rename,
								   R.drawable.cloudpkg_system_reset,
								   R.drawable.cloudpkg_package_renewal,
								   R.drawable.cloudpkg_package_info};
	/**
	 * Four items, paired by index with imgVoiViews.
	 */
	private Integer[] voiTags={R.string.cloudpkg_menu_rename,
							   R.string.cloudpkg_menu_system_reset,
							   R.string.cloudpkg_menu_package_renewal,
							   R.string.cloudpkg_menu_package_info};
	
	//vdi产品的菜单项
	private Integer[] imgVdiViews={R.drawable.cloudpkg_rename,
								   R.drawable.cloudpkg_reboot,
								   R.drawable.cloudpkg_system_reset,
								   R.drawable.cloudpkg_package_renewal,
								   R.drawable.cloudpkg_package_info};
	/**
	 * Five items: the voi set with reboot inserted at index 1, paired with imgVdiViews.
	 */
	private Integer[] vdiTags={R.string.cloudpkg_menu_rename,
									R.string.cloudpkg_menu_reboot,
									R.string.cloudpkg_menu_system_reset,
									R.string.cloudpkg_menu_package_renewal,
									R.string.cloudpkg_menu_package_info};
	
	public CloudPkgProduceMenuAdapter(Context context, int pkgType){
		this.mContext = context;
		if(pkgType == 0){
			this.imgViews = imgTestViews;
			this.tags = testTags;
			Log.d("BY", "imgViews = " + imgViews + " , tags = " + tags);
		}else if(pkgType == 1){
			this.imgViews = imgVoiViews;
			this.tags = voiTags;
		}else if(pkgType == 2){
			this.imgViews = imgVdiViews;
			this.tags = vdiTags;
		}else{
			// An unknown type gives empty arrays, so getCount returns 0 and getView is never asked
			// for a row.
			imgViews = new Integer[0];
			tags = new Integer[0];
		}
	}
	
	@Override
	public int getCount() {
		// The count comes from tags alone, so imgViews must be at least as long.
		return tags.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the string resource id as an Integer, not the text.
		return tags[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cloudpkg_menu, null);
			mHolder = new ViewHolder();
			mHolder.imgIcon = (ImageView) convertView.findViewById(R.id.item_cloudpkg_menu_id_icon);
			mHolder.tvTag = (TextView) convertView.findViewById(R.id.item_cloudpkg_menu_id_function);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		// For pkgType 2 at position 1, this shows the reboot drawable with the reboot label.
		mHolder.imgIcon.setImageDrawable(mContext.getResources().getDrawable(imgViews[position]));
		mHolder.tvTag.setText(mContext.getString(tags[position]));
		
		return convertView;
	}

	private class ViewHolder{
		ImageView imgIcon;
		TextView tvTag;
	}
}
