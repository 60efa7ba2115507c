/*
 * Shows the push messages saved under the "push_tag" key in a ListView and keeps it current. A
 * receiver registered in onCreate rereads the stored messages and installs a fresh MsgAdapter on
 * each "com.lornelia.action.message" broadcast, and onDestroy unregisters it.
 */
package com.lornelia.cloudtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.lornelia.adapter.MsgAdapter;
import com.lornelia.entities.PushMessage;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.SaveInfo;

import java.util.List;

public class SystemMsgActivity extends BaseActivity {
    
    ListView listViewMsgs;
    
    List<PushMessage> listMsg;
    
    IntentFilter filter;
    
    /**
     * Builds a new adapter instead of updating the old one, so the list always matches what
     * SaveMsg returns at that moment.
     */
    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lornelia.action.message".equals(intent.getAction())) {
                    listMsg = SaveMsg.getPushMessage(SaveInfo.getStringValue("push_tag", SystemMsgActivity.this), SystemMsgActivity.this);
                    listViewMsgs.setAdapter(new MsgAdapter(listMsg, SystemMsgActivity.this));
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_msg);
        
        // Must run after setContentView, because it looks up the list view in the inflated layout.
        initSystemMsg();
        this.initView();
        tvTittle.setText(getString(R.string.information_screen_system_info));
        this.lnrlytMsg.setOnClickListener(null);
    }
    
    private void initSystemMsg() {
        filter = new IntentFilter();
        filter.addAction("com.lornelia.action.message");
        registerReceiver(msgReceiver, filter);
        
        listMsg = SaveMsg.getPushMessage(SaveInfo.getStringValue("push_tag", this), this);
        
        listViewMsgs = (ListView) findViewById(R.id.information_screen_listview_system_msg);
        if (listViewMsgs != null) {
            listViewMsgs.setAdapter(new MsgAdapter(listMsg, this));
            listViewMsgs.setVerticalScrollBarEnabled(true);
        }
        
        // Lets focus move into the message rows instead of stopping at the list itself.
        listViewMsgs.setItemsCanFocus(true);
        listViewMsgs.setOnItemSelectedListener(null);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registerReceiver call in initSystemMsg, so each activity instance
        // registers once and unregisters once.
        unregisterReceiver(msgReceiver);
    }
}
