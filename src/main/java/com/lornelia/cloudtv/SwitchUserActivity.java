/*
 * Lists the accounts saved by SaveInfo as rows of inflated user items, plus an add-account row
 * that opens LoginDialog. Each row shows a portrait read from the app files directory and a
 * logged-in label. Clicking a portrait opens a logout dialog for the current logged-in user, or a
 * login/remove dialog for any other account. Those dialogs and LoginDialog report back by posting
 * message 38 to handler, which either starts a portrait fetch through HeadPortrait or rereads the
 * saved list. A finished fetch reaches handlerHeadPortrait, which also rereads the list, and every
 * refresh goes through setUserList, which reuses existing rows.
 */
package com.lornelia.cloudtv;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DownLoadFileThread;
import com.lornelia.utils.HeadPortrait;
import com.lornelia.utils.Log;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.LoginDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SwitchUserActivity extends BaseActivity {
    LinearLayout lnrlytUsers;

    RelativeLayout rltlytAddAccount;

    /**
     * Saved accounts, one map per user with at least a "username" entry; initList reads this field
     * rather than a parameter, so it must hold the same list last passed to setUserList.
     */
    List<Map<String, Object>> listUsers;
    
    private String strDownload;
	/**
	 * Receives message 38 from the dialogs and LoginDialog; onDestroy sets it to null, and the
	 * dialog buttons check for null before posting.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 38:
				strDownload = msg.obj.toString();
				// Only the add-account row passes the "SwitchUserActivityAdd" tag to LoginDialog,
				// so a matching obj fetches the portrait first and refreshes once it arrives;
				// "logout", "login" and any other obj refresh straight away.
				if (strDownload != null
						&& strDownload.equals("SwitchUserActivityAdd")) {
					HeadPortrait.getHeadPortrait(
							SwitchUserActivity.this,
							handlerHeadPortrait);
				} else {
					listUsers = SaveInfo.getUserList(SwitchUserActivity.this);
					setUserList(listUsers);
				}
				break;

			default:
				break;
			}
		}
	};
	private Handler handlerHeadPortrait = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Intermediate progress values in arg1 are ignored; only 100 rebuilds the rows, so
			// each portrait file is read again from disk.
			case DownLoadFileThread.MSG_PROGRESS:
				//头像下载完毕
				if(msg.arg1 == 100){
					//下载完毕
					listUsers = SaveInfo.getUserList(SwitchUserActivity.this);
					setUserList(listUsers);
				}
				break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_account);
        
        // The list is loaded before initView because initView builds the rows and chooses focus
        // from the list size.
        listUsers = SaveInfo.getUserList(this);
        Log.d("BY", "SwitchUserActivity--->listUsers.size = " + listUsers.size());
        
		initView();
    }

    @Override
    public void initView() {
        super.initView();
        
        tvTittle.setText(getString(R.string.account_setting_screen_switch_user));
        lnrlytUsers = (LinearLayout) findViewById(R.id.switchuser_screen_id_users);
        rltlytAddAccount = (RelativeLayout) findViewById(R.id.switchuser_screen_id_add_account);
        
        setUserList(listUsers);

        // With no saved accounts the user row is empty, so focus goes to the add-account row
        // instead.
        if (listUsers.size() == 0)
            rltlytAddAccount.requestFocus();
        else
            lnrlytUsers.requestFocus();
        
        
        rltlytAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new LoginDialog(SwitchUserActivity.this, "SwitchUserActivityAdd", handler).showLoginDialog();
            }
        });
    }

    /**
     * Makes the child count of lnrlytUsers equal the list size, then rebinds every row; e.g. 5
     * rows and 3 users removes indices 4 and 3, while 2 rows and 4 users inflates new rows at
     * indices 2 and 3, and in both cases every remaining row is filled again.
     */
    private void setUserList(List<Map<String, Object>> listUsers) {
        int nChild = lnrlytUsers.getChildCount();
        int nItem = listUsers.size();
        if (nChild > nItem) {
            // remove from the end so the remaining indices stay valid
            for (int i = nChild - 1; i >= nItem; --i)
                lnrlytUsers.removeViewAt(i);
        }
        else if (nChild < nItem) {
            for (int i = nChild; i < nItem; ++i) {
                View view = LayoutInflater.from(SwitchUserActivity.this).inflate(R.layout.item_user, null);
                lnrlytUsers.addView(view, i);
            }
        }

        for (int i = 0; i < nItem; ++i)
            initList(lnrlytUsers.getChildAt(i), i);
    }

    /**
     * Binds one row to listUsers entry i; the portrait click listener is replaced on every call,
     * so it always acts on the current map.
     */
    private void initList(View view, int i) {
        final ImageView imgPortrait = (ImageView) view
                .findViewById(R.id.itemuser_screen_id_portrait);
        TextView tvUserName = (TextView) view
                .findViewById(R.id.itemuser_screen_id_username);
        final TextView tvLoginState = (TextView) view
                .findViewById(R.id.itemuser_screen_id_login_state);
        
        final Map<String, Object> user = listUsers.get(i);
        final String strUserName = (String) user.get("username");
        
        //设置头像
        Bitmap bmp = null;
		// Portraits are stored as <username>.jpg in the app files directory; a missing file, a
		// failed decode or an exception all leave bmp null, which falls back to the not-logged-in
		// drawable.
		try {
			String strHeadPortraitPath = getFilesDir().getAbsolutePath()+File.separator+strUserName+".jpg";

			File file = new File(strHeadPortraitPath);
			if(file.exists()){
				bmp = BitmapFactory.decodeFile(strHeadPortraitPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BY", "SwitchUserActivity-->setHeadProtrait exception...");
		}
		if(bmp==null){
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.menu_head_portrait_not_login);
		}
		imgPortrait.setImageBitmap(bmp);
        
		tvUserName.setText(strUserName);
		
		// A row is marked logged in only when its name equals the saved "user_name" and the global
		// login flag is set; otherwise the label is cleared, which matters because rows are
		// reused.
		if   (strUserName.equals(SaveInfo.getStringValue("user_name", this)) && Constants.bLogin)
		   tvLoginState.setText(getString(R.string.switch_user_screen_login_already));
		
		else tvLoginState.setText("");
           
		
		
        imgPortrait.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View arg0) {
                // The same test is repeated at click time, so a logout or login since the row was
                // bound is respected.
                if   (strUserName.equals(SaveInfo.getStringValue("user_name", SwitchUserActivity.this)) && Constants.bLogin)
                    showLogoutDialog();
                
                else showLocalLoginDialog(user);
            }
        });
    }
    
    /**
     * Reuses the update dialog layout with relabelled buttons; because it is not cancelable, only
     * its buttons and the close icon dismiss it.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.style_dlg_fillet);
        
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_update_apk, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
        TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        btnUpdate.setText(getString(R.string.switch_user_screen_logout));
        btnCancel.setText(getString(R.string.switch_user_screen_cancle));
        tvTextView.setText(getString(R.string.switch_user_screen_login_msg));
        
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                
                //退出登录
                Constants.bLogin = false;
                // After the flag is cleared, the broadcast lets registered receivers react, and
                // posting "logout" rebuilds the rows so the logged-in label disappears.
                Intent intent = new Intent();
    			intent.setAction("com.lornelia.tvpc.loginsuccess");
    			sendBroadcast(intent);
                //记录记住密码状态
    			SaveInfo.saveStringInfo("rem_password", "0", SwitchUserActivity.this);
                
                if (handler != null) {
                	Message msg = handler.obtainMessage();
                	msg.what = 38;
                	msg.obj = "logout";
                	handler.sendMessage(msg);
                }
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        
        btnUpdate.requestFocus();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    /**
     * Offers login or removal for a saved account that is not the current login; the cancel button
     * is relabelled as remove.
     */
    private void showLocalLoginDialog(final Map<String, Object> user) {
        final Dialog dialog = new Dialog(this, R.style.style_dlg_fillet);
        
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_update_apk, null);
        Button btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
        Button btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
        TextView tvTextView = (TextView) view.findViewById(R.id.dlg_message);
        ImageView imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
        btnUpdate.setText(getString(R.string.switch_user_screen_login));
        btnCancel.setText(getString(R.string.switch_user_screen_remove));
        tvTextView.setText(getString(R.string.switch_user_screen_logout_msg));
        
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Passes the saved user map to LoginDialog; the "SwitchUserActivity" tag differs
                // from the add tag, so a message with that tag as obj takes handler's plain
                // refresh branch.
                new LoginDialog(SwitchUserActivity.this, "SwitchUserActivity", user, handler).showLoginDialog();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Matches by username text rather than map identity, then deletes that user's
                // portrait file and saves the shortened list before posting "login" to rebuild the
                // rows.
                for (int i=0; i<listUsers.size(); ++i) {
                    if (user.get("username").toString().equals(listUsers.get(i).get("username").toString()))
                        listUsers.remove(i);
                }
                
                try {
                    String strHeadPortraitPath = getFilesDir().getAbsolutePath()+File.separator+user.get("username").toString()+".jpg";
                    
                    File file = new File(strHeadPortraitPath);
                    if (file.exists())
                        file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                SaveInfo.saveUserList(SwitchUserActivity.this, listUsers);
                
                if (handler != null) {
                	Message msg = handler.obtainMessage();
                	msg.what = 38;
                	msg.obj = "login";
                	handler.sendMessage(msg);
                }
            }
        });
        
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        
        btnUpdate.requestFocus();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued refreshes so no row rebuild runs against a destroyed activity; nulling
		// handler stops dialog buttons still on screen from posting.
		handler.removeMessages(38);
		handlerHeadPortrait.removeMessages(DownLoadFileThread.MSG_PROGRESS);
		handler = null;
	}
}
