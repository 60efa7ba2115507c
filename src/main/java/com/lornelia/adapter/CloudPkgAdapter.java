/*
 * Binds a list of cloud packages as rows, framed by a fixed trial row at position 0 and an
 * add-package row after the last package. getView fills each row by its position and attaches
 * click, long-click and menu-key listeners that hand work to the CloudPackageP presenter, to
 * DLUtils.buyOrRenewal, or to a new CloudPkgMenuDlg. When a package row is clicked or its menu
 * opened, the package is stored in curCloudPkg and reported to the registered listener before the
 * login or menu step runs.
 */
package com.lornelia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.CloudPackageActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.presenter.CloudPackageP;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.CloudPkgMenuDlg;

import java.util.ArrayList;

public class CloudPkgAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * The caller's list is stored as given; counts and row positions are recomputed from it on
	 * every call.
	 */
	private ArrayList<CloudPackage> mCloudPkgs;
	public CloudPackageP mCloudPackageP;
	/**
	 * Last package whose row was clicked or whose menu was opened; it stays null until a package
	 * row is used.
	 */
	private CloudPackage curCloudPkg;

	private OnCloudPkgResListener mCloudPkgResListener;
	/**
	 * Replaced by a new dialog on each long-click or menu-key press.
	 */
	public CloudPkgMenuDlg menuDlg;
	
	/**
	 * Receives the chosen package before its login starts or its menu opens. It is called without
	 * a null check, so it must be set before a package row is used.
	 */
	public interface OnCloudPkgResListener{
		public void onCloudPkgRes(CloudPackage cloudPkg);
	};
	public void setCloudPkgResListener(OnCloudPkgResListener listener){
		this.mCloudPkgResListener = listener;
	}
	
	
	public CloudPkgAdapter(Context context, ArrayList<CloudPackage> cloudpkgs, CloudPackageP cloudPackageP){
		this.mContext = context;
		this.mCloudPkgs = cloudpkgs;
		this.mCloudPackageP = cloudPackageP;
	}
	
	@Override
	public int getCount() {
		// Two rows are added to the packages: the trial row at 0 and the add row at size+1. With 3
		// packages there are 5 rows, and packages sit at 1 to 3.
		return mCloudPkgs.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Shifts by one to skip the trial row. With 3 packages, position 2 gives element 1, while
		// positions 0 and 4 give null.
		return position > 0 && position <= mCloudPkgs.size() ? mCloudPkgs.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
		// run only for newly inflated rows.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cloud_package, null);
			mViewHolder = new ViewHolder();
			mViewHolder.tvPkgName = (TextView) convertView.findViewById(R.id.item_cloudpkg_id_pkgname);
			mViewHolder.imgPkgIcon = (ImageView) convertView.findViewById(R.id.item_cloudpkg_id_pkgicon);
			mViewHolder.rltlytInfo = (RelativeLayout) convertView.findViewById(R.id.item_id_cloud_pkg);
			mViewHolder.rltlytCloudPkgItem = (RelativeLayout) convertView.findViewById(R.id.item_id_cloud_package);
			
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The trial row's label comes from SaveInfo under the key "test_package_name".
		if(position==0){
			mViewHolder.tvPkgName.setBackgroundColor(Color.parseColor("#00c3a5"));
			mViewHolder.tvPkgName.setText(SaveInfo.getStringValue("test_package_name", mContext));
			mViewHolder.imgPkgIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloudpkg_screen_pc_icon));
			mViewHolder.rltlytInfo.setBackgroundColor(Color.parseColor("#00e9c5"));
		}else if(position>0 && position<mCloudPkgs.size()+1){
			CloudPackage mCloudPkg = mCloudPkgs.get(position - 1);
			mViewHolder.tvPkgName.setBackgroundColor(Color.parseColor("#006ce3"));

			// For the label, a VOI package wins over a VDI one. Either kind shows its caption when
			// it is non-empty, or its version name otherwise.
			VOIPackage mVoiPkg = mCloudPkg.getVoiPackage();
			VDIPackage mVdiPkg;
			if(mVoiPkg!=null){
				if(mVoiPkg.getStrCaption()!=null && !mVoiPkg.getStrCaption().equals("")){
					mViewHolder.tvPkgName.setText(mVoiPkg.getStrCaption());
				}else{
					mViewHolder.tvPkgName.setText(mVoiPkg.getStrVipVersionName());
				}
			}else{
				mVdiPkg = mCloudPkg.getVdiPackage();
				if(mVdiPkg!=null){
					if(mVdiPkg.getStrCaption()!=null && !mVdiPkg.getStrCaption().equals("")){
						mViewHolder.tvPkgName.setText(mVdiPkg.getStrCaption());
					}else{
						mViewHolder.tvPkgName.setText(mVdiPkg.getStrVipVersionName());
					}
				}
			}
			mViewHolder.imgPkgIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloudpkg_screen_pc_icon));
			mViewHolder.rltlytInfo.setBackgroundColor(Color.parseColor("#0079ff"));
		}else{
			mViewHolder.tvPkgName.setBackgroundColor(Color.parseColor("#4f4f4f"));
			mViewHolder.tvPkgName.setText(mContext.getString(R.string.cloudpkg_screen_add_package));
			mViewHolder.imgPkgIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloudpkg_screen_add_pkg));
			mViewHolder.rltlytInfo.setBackgroundColor(Color.parseColor("#2f2f2f"));
		}
		
		// A new listener is set on every bind so that it captures this call's position, even when
		// the row view is recycled.
		mViewHolder.rltlytCloudPkgItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(position == 0){
					Log.d("BY", "体验");
					mCloudPackageP.loginTest();
				}else if(position == mCloudPkgs.size()+1){
					Log.d("BY", "添加");
					DLUtils.buyOrRenewal("all", "", null, mContext);
				}else{
					Log.d("BY", "付费 positon = "+ position + " , cloudpkgs.size = " + mCloudPkgs.size());
					// The package is recorded and reported first. For login, VDI is checked before
					// VOI, the reverse of the label order.
					curCloudPkg = mCloudPkgs.get(position -1);
					mCloudPkgResListener.onCloudPkgRes(curCloudPkg);
					if(curCloudPkg.getVdiPackage() != null){
						// Before the VDI login starts, a static action flag is set on
						// CloudPackageActivity and a progress dialog is shown and kept in the
						// presenter's dialogVdiLogin field.
						CloudPackageActivity.strVdiAction = "vdiLogin";
						mCloudPackageP.dialogVdiLogin = DLUtils.getProgressDialog(mContext, mContext.getString(R.string.cloudpkg_screen_connecting));
						mCloudPackageP.dialogVdiLogin.show();
						mCloudPackageP.loginVdiPackage(curCloudPkg.getVdiPackage());
					}else if(curCloudPkg.getVoiPackage() != null){
						mCloudPackageP.loginVoiPackage(curCloudPkg.getVoiPackage());
					}
						
				}
			}
		});
		
		
		mViewHolder.rltlytCloudPkgItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(position == 0){
					// The trial menu is built with a null package and the flag set to true, while
					// package rows pass the package and false.
					menuDlg = new CloudPkgMenuDlg(mContext, mCloudPackageP, null, true);
					menuDlg.showCloudpkgMenu();
				}else if(position == mCloudPkgs.size()+1){
					// the "add package" item has no menu
				}else{
					curCloudPkg = mCloudPkgs.get(position -1);
					mCloudPkgResListener.onCloudPkgRes(curCloudPkg);
					menuDlg = new CloudPkgMenuDlg(mContext, mCloudPackageP, curCloudPkg, false);
					menuDlg.showCloudpkgMenu();
				}
				// The long press is consumed on every row, including the add row, which opens
				// nothing.
				return true;
			}
		});
		
		
		mViewHolder.rltlytCloudPkgItem.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					// The key is handled only on ACTION_UP, so one press opens one dialog, not one
					// for each key-down repeat.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(position == 0){
							menuDlg = new CloudPkgMenuDlg(mContext, mCloudPackageP, null, true);
							menuDlg.showCloudpkgMenu();
						}else if(position == mCloudPkgs.size()+1){
							// the "add package" item has no menu
						}else{
							curCloudPkg = mCloudPkgs.get(position -1);
							mCloudPkgResListener.onCloudPkgRes(curCloudPkg);
							menuDlg = new CloudPkgMenuDlg(mContext, mCloudPackageP, curCloudPkg, false);
							menuDlg.showCloudpkgMenu();
						}
						flag = true;
					}
				}
				// True only for a menu-key release, so other keys still reach the list for focus
				// moves and clicks.
				return flag;
			}
		});
		return convertView;
	}
	
	private class ViewHolder{
		TextView tvPkgName;
		ImageView imgPkgIcon;
		RelativeLayout rltlytCloudPkgItem;
		RelativeLayout rltlytInfo;
	}

	
}
