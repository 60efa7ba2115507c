/*
 * A mutable record for one package, with every value, including times, the VIP flag and usage
 * time, held as a String and exposed through plain getter and setter pairs. No constructor or
 * validation exists, so each field starts as null until set and any parsing of dates or numbers is
 * left to callers. The fields have package access, so other classes in com.lornelia.entities can
 * read and write them directly without the accessors.
 */
package com.lornelia.entities;

/**
 * Entity class
 *
 */
public class VDIPackage {
	/**
	 * No access modifier: code in the same package can bypass the setters, so an accessor is not
	 * the only way a value changes.
	 */
	String strProductCode;//	产品代码
	String strCaption;//	产品显示名称
	String strIndiesId;//	独立套餐ID
	String strLoginName;//	用户登录名
	String strLoginPwd;//	密码
	String strSerip;//	服务器IP地址
	/**
	 * Creation and expiry are kept as given; nothing checks their format or that expiry follows
	 * creation.
	 */
	String strCtime;//	独立套餐创建时间
	String strEtime;//	独立套餐到期时间
	String strVip;//	是否是会员
	String strRegion;//	该套餐所在区域
	String strState;//	机器状态
	String strVipVersionName;//	渠道名
	String strConfig;//	硬件配置
	String strUseTime;//	使用时长
	
	
	/**
	 * Each getter returns the field as stored, so a field never set comes back as null.
	 */
	public String getStrProductCode() {
		return strProductCode;
	}
	public void setStrProductCode(String strProductCode) {
		this.strProductCode = strProductCode;
	}
	public String getStrCaption() {
		return strCaption;
	}
	public void setStrCaption(String strCaption) {
		this.strCaption = strCaption;
	}
	public String getStrIndiesId() {
		return strIndiesId;
	}
	public void setStrIndiesId(String strIndiesId) {
		this.strIndiesId = strIndiesId;
	}
	public String getStrLoginName() {
		return strLoginName;
	}
	public void setStrLoginName(String strLoginName) {
		this.strLoginName = strLoginName;
	}
	public String getStrLoginPwd() {
		return strLoginPwd;
	}
	public void setStrLoginPwd(String strLoginPwd) {
		this.strLoginPwd = strLoginPwd;
	}
	public String getStrSerip() {
		return strSerip;
	}
	public void setStrSerip(String strSerip) {
		this.strSerip = strSerip;
	}
	public String getStrCtime() {
		return strCtime;
	}
	public void setStrCtime(String strCtime) {
		this.strCtime = strCtime;
	}
	public String getStrEtime() {
		return strEtime;
	}
	public void setStrEtime(String strEtime) {
		this.strEtime = strEtime;
	}
	public String getStrVip() {
		return strVip;
	}
	public void setStrVip(String strVip) {
		this.strVip = strVip;
	}
	public String getStrRegion() {
		return strRegion;
	}
	public void setStrRegion(String strRegion) {
		this.strRegion = strRegion;
	}
	public String getStrState() {
		return strState;
	}
	public void setStrState(String strState) {
		this.strState = strState;
	}
	public String getStrVipVersionName() {
		return strVipVersionName;
	}
	public void setStrVipVersionName(String strVipVersionName) {
		this.strVipVersionName = strVipVersionName;
	}
	public String getStrConfig() {
		return strConfig;
	}
	public void setStrConfig(String strConfig) {
		this.strConfig = strConfig;
	}
	public String getStrUseTime() {
		return strUseTime;
	}
	/**
	 * Setters accept null and empty strings without checks.
	 */
	public void setStrUseTime(String strUseTime) {
		this.strUseTime = strUseTime;
	}
}
