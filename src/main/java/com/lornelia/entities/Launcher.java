package com.lornelia.entities;

/**
 * One launcher ad item, read from the ad package's info.xml (index attributes and item).
 */
public class Launcher {
	private String strId;//	广告id
	private String strRtime;//	发布时间
	private String strEtime;//	结束时间
	private String strAction;//	点击动作：0 无，1 网页，2 下载安装
	private String strActionUrl;//	动作地址
	private String strTpye;//	类型：jpg 或 mp4
	private String strShowTime;//	显示时间（秒）
	private String strSkip;//	是否可跳过
	private String strName;//	文件名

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
