/*
 * Plain holder for the strings of one push message, built by one of three constructors that fill
 * different subsets. Fields a constructor leaves unset keep their initial values: an empty string
 * for most, "0" for strUnicast and null for strAction.
 */
package com.lornelia.entities;

public class PushMessage {

	String strTitle = "";
	String strTime = "";
	String strAction;
	String strActionParam = "";
	String strUnicast = "0";
	String strContent = "";
	String strMsgId = "";
	String strOpenState = "";

	public PushMessage(String strTitle, String strTime, String strAction, String strActionParam, String strUnicast, String strContent, String strMsgId, String strOpenState){
		this.strTitle = strTitle;
		this.strTime = strTime;
		this.strAction = strAction;
		this.strActionParam = strActionParam;
		this.strUnicast = strUnicast;
		this.strContent = strContent;
		this.strMsgId = strMsgId;
		this.strOpenState = strOpenState;
	}
	
	/**
	 * The parameter order here is title, content, time, state, unlike the first constructor's
	 * title, time. Because all are Strings, a swapped call still compiles.
	 */
	public PushMessage(String strTitle, String strContent, String strTime, String strOpenState){
		this.strTitle = strTitle;
		this.strTime = strTime;
		this.strContent = strContent;
		this.strOpenState = strOpenState;
	}
	
	/**
	 * Leaves strTitle empty and strAction null.
	 */
	public PushMessage(String strContent, String strTime, String strOpenState){
		this.strTime = strTime;
		this.strContent = strContent;
		this.strOpenState = strOpenState;
	}
	
	public String getStrOpenstate() {
		return strOpenState;
	}
	
	public String getStrMsgId() {
		return strMsgId;
	}

	public void setStrMsgId(String strMsgId) {
		this.strMsgId = strMsgId;
	}

	public String getStrContent() {
		return strContent;
	}

	public void setStrContent(String strContent) {
		this.strContent = strContent;
	}

	public String getStrUnicast() {
		return strUnicast;
	}

	public void setStrUnicast(String strUnicast) {
		this.strUnicast = strUnicast;
	}

	public String getStrTitle() {
		return strTitle;
	}

	public void setStrTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public String getStrTime() {
		return strTime;
	}

	public void setStrTime(String strTime) {
		this.strTime = strTime;
	}

	public String getStrAction() {
		return strAction;
	}

	public void setStrAction(String strAction) {
		this.strAction = strAction;
	}

	public String getStrActionParam() {
		return strActionParam;
	}

	public void setStrActionParam(String strActionParam) {
		this.strActionParam = strActionParam;
	}
	
	public void setStrOpenState(String strOpenState) {
		this.strOpenState = strOpenState;
	}
	
}
