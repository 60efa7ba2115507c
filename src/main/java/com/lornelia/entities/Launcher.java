package com.lornelia.entities;

/**
 * One launcher ad item, read from the ad package's info.xml (index attributes and item).
 */
public class Launcher {
	private String strId;//	ad id
	private String strRtime;//	release time
	private String strEtime;//	end time
	private String strAction;//	click: 0 none, 1 web page, 2 download and install
	private String strActionUrl;//	action URL
	private String strTpye;//	jpg or mp4
	private String strShowTime;//	seconds shown
	private String strSkip;//	skippable
	private String strName;//	file name

	public String getStrId() {
		return strId;
	}

	public void setStrId(String strId) {
		this.strId = strId;
	}

	public String getStrRtime() {
		return strRtime;
	}

	public void setStrRtime(String strRtime) {
		this.strRtime = strRtime;
	}

	public String getStrEtime() {
		return strEtime;
	}

	public void setStrEtime(String strEtime) {
		this.strEtime = strEtime;
	}

	public String getStrAction() {
		return strAction;
	}

	public void setStrAction(String strAction) {
		this.strAction = strAction;
	}

	public String getStrActionUrl() {
		return strActionUrl;
	}

	public void setStrActionUrl(String strActionUrl) {
		this.strActionUrl = strActionUrl;
	}

	public String getStrTpye() {
		return strTpye;
	}

	public void setStrTpye(String strTpye) {
		this.strTpye = strTpye;
	}

	public String getStrShowTime() {
		return strShowTime;
	}

	public void setStrShowTime(String strShowTime) {
		this.strShowTime = strShowTime;
	}

	public String getStrSkip() {
		return strSkip;
	}

	public void setStrSkip(String strSkip) {
		this.strSkip = strSkip;
	}

	public String getStrName() {
		return strName;
	}

	public void setStrName(String strName) {
		this.strName = strName;
	}
}
