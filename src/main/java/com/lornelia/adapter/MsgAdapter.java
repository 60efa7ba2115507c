/*
 * Shows a list of push messages as rows, each with its content, its time and an unread marker that
 * is visible while the message's open state is "0". Each row gets a click listener chosen by the
 * message's action string. "web" opens WebViewActivity with the action parameter as its url.
 * "showBuy" shows a buy dialog with the content. "showNew" and any other action only mark the
 * message read. Marking a message read lowers the shared static count SaveMsg.nNotReadMsgNum,
 * hides the marker, sends the "com.lornelia.action.notreadmsg" broadcast, sets the open state to
 * "1" and saves the message back through SaveMsg. Row views are recycled through a ViewHolder kept
 * in each view's tag.
 */
package com.lornelia.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.WebViewActivity;
import com.lornelia.entities.PushMessage;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.DLUtils;

import java.util.List;

/*******************************************************************************
 * 
 * File Name: MsgAdapter.java
 * Description：显示消息adapter
 ******************************************************************************/

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MsgAdapter extends BaseAdapter{

	/**
	 * The list is held by reference, and getCount and getView read it directly on every call.
	 */
	List<PushMessage> listMsgs;
	Context context;
	public MsgAdapter(List<PushMessage> listMsgs, Context context) {
		this.listMsgs = listMsgs;
		this.context = context;
	}
	
	public int getCount() {
		return listMsgs.size();
	}

	public Object getItem(int position) {
		return listMsgs.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable if the list changes order.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The layout is inflated and its children are looked up only for a fresh view. A recycled
		// view brings its cached holder, so findViewById runs once per row view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_system_msg, null);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.item_msg_text);
			holder.tvTime = (TextView) convertView.findViewById(R.id.item_msg_time);
			holder.imgNotRead = (ImageView) convertView.findViewById(R.id.item_msg_not_read);
			holder.rltlytMsg = (RelativeLayout) convertView.findViewById(R.id.item_msg_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final PushMessage pushMessage = listMsgs.get(position);
		// Only the exact string "0" counts as unread; any other state hides the marker.
		if (pushMessage.getStrOpenstate().equals("0")) {
			holder.imgNotRead.setVisibility(View.VISIBLE);
		} else {
			holder.imgNotRead.setVisibility(View.GONE);
		}
		
		// A listener is set on every bind, and each of the four branches sets one. A recycled row
		// therefore never keeps the listener of the message it showed before.
		if ((pushMessage.getStrAction().equals("web"))) {
			// This final copy of the holder lets the anonymous listener reach this row's marker
			// view.
			final ViewHolder holder1 = holder;
			holder.rltlytMsg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("action", "post");
					intent.putExtra("url", pushMessage.getStrActionParam());
					context.startActivity(intent);
					// The unread bookkeeping runs only while the state is still "0". A second
					// click therefore does not lower the count or broadcast again.
					if (pushMessage.getStrOpenstate().equals("0")) {
						SaveMsg.nNotReadMsgNum--;
						holder1.imgNotRead.setVisibility(View.GONE);
						Intent intentB = new Intent("com.lornelia.action.notreadmsg");
						context.sendBroadcast(intentB);
					}
					pushMessage.setStrOpenState("1");
					// The saved slot counts back from the stored total. With 5 stored messages,
					// position 0 saves to slot 4 and position 4 saves to slot 0.
					SaveMsg.savePushMessage(pushMessage, (SaveMsg.getMsgCount(context) - 1 - position), context);
				}
			});
		} else if(pushMessage.getStrAction().equals("showBuy"))  {
			final ViewHolder holder1 = holder;
			holder.rltlytMsg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DLUtils.showBuyDialog(context, pushMessage.getStrContent());
					if (pushMessage.getStrOpenstate().equals("0")) {
						SaveMsg.nNotReadMsgNum--;
						holder1.imgNotRead.setVisibility(View.GONE);
						Intent intentB = new Intent("com.lornelia.action.notreadmsg");
						context.sendBroadcast(intentB);
					}
					pushMessage.setStrOpenState("1");
					SaveMsg.savePushMessage(pushMessage, (SaveMsg.getMsgCount(context) - 1 - position), context);
				}
			});
			
		} else if (pushMessage.getStrAction().equals("showNew")){
			final ViewHolder holder1 = holder;
			holder.rltlytMsg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (pushMessage.getStrOpenstate().equals("0")) {
						SaveMsg.nNotReadMsgNum--;
						holder1.imgNotRead.setVisibility(View.GONE);
						Intent intentB = new Intent("com.lornelia.action.notreadmsg");
						context.sendBroadcast(intentB);
					}
					pushMessage.setStrOpenState("1");
					SaveMsg.savePushMessage(pushMessage, (SaveMsg.nMsgCount - 1 - position), context);
					SaveMsg.savePushMessage(pushMessage, (SaveMsg.getMsgCount(context) - 1 - position), context);
				}
			});
		} else {
			final ViewHolder holder1 = holder;
			holder.rltlytMsg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// In this branch the save and the state change also sit inside the unread
					// check. Clicking a message that is already read does nothing.
					if (pushMessage.getStrOpenstate().equals("0")) {
						SaveMsg.nNotReadMsgNum--;
						Intent intentB = new Intent("com.lornelia.action.notreadmsg");
						context.sendBroadcast(intentB);
						pushMessage.setStrOpenState("1");
						SaveMsg.savePushMessage(pushMessage, (SaveMsg.getMsgCount(context) - 1 - position), context);
						holder1.imgNotRead.setVisibility(View.GONE);
					}
				}
			});
		}
		// Text is set on every bind, so a recycled row always shows the current message.
		holder.tvMessage.setText(pushMessage.getStrContent());
		holder.tvTime.setText(pushMessage.getStrTime());
		return convertView;
	}
	
	/**
	 * Caches the four child views of one inflated row so rebinding needs no lookups.
	 */
	private class ViewHolder {
		TextView tvMessage;
		TextView tvTime;
		ImageView imgNotRead;
		RelativeLayout rltlytMsg;
	} 
}
