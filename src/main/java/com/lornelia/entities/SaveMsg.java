/*
 * Stores pushed messages in a private SharedPreferences file, writing each message field under a
 * key made of a field name plus the message index, with a separate stored message count. Callers
 * save a message at an index with savePushMessage and then raise the count with saveMsgCount,
 * because getPushMessage only reads indexes below the stored count. getPushMessage walks from the
 * newest index downward, keeps at most twenty, drops unicast messages meant for another id, and
 * recounts unread ones. The static fields nMsgCount and nNotReadMsgNum are shared by all callers
 * and are rewritten on every read.
 */
package com.lornelia.entities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能:保存收到的推送消息
 *
 */
public class SaveMsg {
	
	public final static String ACTION_RECEIVER_MESSAGE = "com.lornelia.action.message";//广播消息
	public final static String BROACAST_MSG_RECEIVER_MESSAGE = "com.lornelia.action.notreadmsg";//广播消息
	
	private final static String MSG_PREFS_NAME = "push_message";//保存信息的SP名
	private final static String MSG_TITLE = "title";//标题
	private final static String IS_UNICAST = "is_unicast";//是否单播
	private final static String MSG_CONTENT = "content";//内容
	private final static String MSG_PARAM = "param";//Action参数
	private final static String MSG_ACTION = "action";//要执行的Action
	private final static String MSG_TIME = "time";//推送时间
	private final static String MSG_ID = "id";//消息id
	public final static String MSG_OPEN_STATE = "open_state";//打开状态
	private final static String MSG_COUNT = "msg_count";//信息条数
	
	public final static String UNICAST_YES = "1";//是单播
	public final static String UNICAST_NO = "0";//不是单播
	
	/**
	 * Mirrors the stored count; getMsgCount overwrites it on each call, so it reflects the last
	 * read rather than the last save.
	 */
	public static int nMsgCount = 0;
	
	/**
	 * Reset to 0 at the start of every getPushMessage call and recounted over the scanned entries,
	 * including entries the unicast filter then drops.
	 */
	public static int nNotReadMsgNum = 0;//未读消息的条数
	

	/**
	 * 功能:保存推送消息
	 */
	public static void savePushMessage(PushMessage pushMsg,int nIndex,Context context) {
		SharedPreferences desksSP = context.getSharedPreferences(
			MSG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = desksSP.edit();
		
		// Key example: a message saved at index 3 has its title under "title3" and its id under
		// "id3"; saving again at the same index overwrites that message.
		editor.putString(IS_UNICAST+nIndex, pushMsg.getStrUnicast());
		editor.putString(MSG_TITLE+nIndex, pushMsg.getStrTitle());
		editor.putString(MSG_CONTENT+nIndex, pushMsg.getStrContent());
		editor.putString(MSG_TIME+nIndex, pushMsg.getStrTime());
		editor.putString(MSG_ACTION+nIndex, pushMsg.getStrAction());
		editor.putString(MSG_PARAM+nIndex, pushMsg.getStrActionParam());
		editor.putString(MSG_ID+nIndex, pushMsg.getStrMsgId());
		editor.putString(MSG_OPEN_STATE+nIndex, pushMsg.getStrOpenstate());
		
		// commit writes synchronously, so the entry is readable as soon as this returns.
		editor.commit();
	}
	
	/**
	 * 
	 * 功能:拿到推送消息队列（最多最近20条）
	 */
	public static List<PushMessage> getPushMessage(String strMsgId,Context context){
		nNotReadMsgNum = 0;
		
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		List<PushMessage> listMsgs = new ArrayList<PushMessage>();
		nMsgCount = getMsgCount(context);
		
		// Newest first: with a count of 25, i runs from 24 down to 5; at i = 4 the check below
		// breaks, so 20 entries are read. With a count of 0 the loop never runs and an empty list
		// is returned.
		for(int i=nMsgCount-1; i>=0 ;i--){
			if(i<(nMsgCount-20)){
				break;
			}
			
			String strUnicast = sp.getString(IS_UNICAST+i,UNICAST_NO);
			String strTitle = sp.getString(MSG_TITLE+i, "");
			String strContent = sp.getString(MSG_CONTENT+i,"");
			String strTime = sp.getString(MSG_TIME+i,"");
			String strAction = sp.getString(MSG_ACTION+i,"");
			String strPaream = sp.getString(MSG_PARAM+i, "");
			String strId = sp.getString(MSG_ID+i,"");
			
			String strOpenState = sp.getString(MSG_OPEN_STATE+i,"");//打开状态
			// Only an open state of exactly "0" counts as unread; a missing key gives "" and is
			// not counted.
			if(strOpenState.equals("0")){
				nNotReadMsgNum++;
			}
			
			// && binds tighter than ||, so an entry is kept if it is not unicast, or if it is
			// unicast and its id equals strMsgId. A missing unicast key defaults to UNICAST_NO, so
			// such entries are kept; any value other than "0" or "1" is dropped.
			if(strUnicast.equals(UNICAST_YES) && strId.equals(strMsgId) || strUnicast.equals(UNICAST_NO)){
				PushMessage pushMessage = new PushMessage(strTitle,strTime,strAction,strPaream,strUnicast,strContent,strId,strOpenState);
				listMsgs.add(pushMessage);
			}
			
			// Sent inside the loop, once per scanned index, so one call can send up to twenty
			// broadcasts.
			Intent intent = new Intent(BROACAST_MSG_RECEIVER_MESSAGE); 
			context.sendBroadcast(intent); 
		}
		
		return listMsgs;
	}
	
	//保存推送消息的条数
	public static void saveMsgCount(int nMsgCount,Context context){
		// Only overwrites the count; entries at indexes at or above the new count stay stored but
		// are no longer read.
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(MSG_COUNT, nMsgCount);
		editor.commit();
	}
	
	//获取推送消息的条数
	public static int getMsgCount(Context context){
		SharedPreferences sp = context.getSharedPreferences(MSG_PREFS_NAME, Context.MODE_PRIVATE);
		// Also updates the shared static field, which getPushMessage then uses as its loop bound.
		nMsgCount = sp.getInt(MSG_COUNT, 0);
		
		return nMsgCount;
	}
}
