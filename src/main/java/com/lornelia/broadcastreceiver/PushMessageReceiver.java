package com.lornelia.broadcastreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornelia.entities.PushMessage;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Log;
import com.lornelia.utils.SaveInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the push service's intents.
 * - ACTION_RECEIVE with extra method "method_bind": the bind result; extra channel_id is saved
 *   (pref channel_id) and sent with each login.
 * - ACTION_MESSAGE with extra message_string: a pushed message as JSON
 *   {title, content, time, action, param, id, unicast}; unicast "1" is meant for the logged-in user.
 *   It is saved in the next SaveMsg slot as unread, com.lornelia.action.message is broadcast and
 *   the unread count is refreshed.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "method_bind";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_MESSAGE = "message_string";

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		Log.d("BY", "PushMessageReceiver-->action = " + strAction);
		if (ACTION_RECEIVE.equals(strAction)) {
			if (METHOD_BIND.equals(intent.getStringExtra(EXTRA_METHOD))) {
				String strChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
				if (strChannelId != null) {
					SaveInfo.saveStringInfo(SaveInfo.CHANNEL_ID, strChannelId, context);
				}
			}
		} else if (ACTION_MESSAGE.equals(strAction)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void onMessage(Context context, String strMessage) {
		Log.d("BY", "PushMessageReceiver-->message = " + strMessage);
		if (strMessage == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(strMessage);
			String strTime = json.optString("time", "");
			if (strTime.equals("")) {
				strTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
			}
			PushMessage pushMessage = new PushMessage(json.optString("title", ""), strTime,
					json.optString("action", ""), json.optString("param", ""), SaveMsg.UNICAST_NO,
					json.optString("content", ""), json.optString("id", ""), "0");
			// a unicast message is for the logged-in user only
			if (SaveMsg.UNICAST_YES.equals(json.optString("unicast", SaveMsg.UNICAST_NO))) {
				pushMessage.setStrUnicast(SaveMsg.UNICAST_YES);
				pushMessage.setStrMsgId(SaveInfo.getStringValue(SaveInfo.PUSH_TAG, context));
			}

			int nCount = SaveMsg.getMsgCount(context);
			SaveMsg.savePushMessage(pushMessage, nCount, context);
			SaveMsg.saveMsgCount(nCount + 1, context);

			context.sendBroadcast(new Intent(SaveMsg.ACTION_RECEIVER_MESSAGE));
			// recounts the unread messages and broadcasts com.lornelia.action.notreadmsg for the badge
			SaveMsg.getPushMessage(SaveInfo.getStringValue(SaveInfo.PUSH_TAG, context), context);
		} catch (JSONException e) {
			Log.e("BY", "PushMessageReceiver-->bad message: " + e.getMessage());
		}
	}
}
