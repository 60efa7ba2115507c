/*
 * A mutable record for one package, with twenty-one private String fields, each reached only
 * through its own getter and setter pair. Nothing validates or converts values: ports, times,
 * flags and usage time stay as text, and a field never set returns null. Unlike VDIPackage, the
 * fields are private, so every read and write goes through the accessors.
 */
package com.lornelia.entities;

/**
 * Entity class
 *
 */

public class VOIPackage {
	/**
	 * All fields are private with no constructor, so an instance starts with every value null.
	 */
	private String strProductCode;//	产品代码
	private String strCaption;//	产品显示名称
	private String strCid;//	独立套餐ID
	private String strUseName;//	用户登录名
	private String strPassword;//	密码
	private String strEmail;//	用户邮箱
	private String strPhone;//	用户手机号
	/**
	 * Registration, end and creation times are three separate strings; nothing relates or orders
	 * them.
	 */
	private String strRegTime;//	开通会员服务的时间
	private String strEndTime;//	套餐到期时间
	private String strRegCloudTime;//	套餐创建时间
	private String strState;//	机器状态
	private String strVip;//	是否会员类型
	private String strDeleted;//	机器删除状态
	private String strSerIP;//	服务器IP地址
	/**
	 * Ports are held as strings; a caller must parse them, for example with Integer.parseInt,
	 * before opening a connection, and a null or non-numeric value would throw there.
	 */
	private String strWebPort;//	WEB控制端口
	private String strRdpPort;//	RDP连接端口
	private String strRegion;//	该套餐所在区域
	private String strConfig;//	硬件配置
	private String strVipVersionName;//	渠道名
	private String strUseTime;//	已使用时长
	/**
	 * Held as a string like the other flags; the meaning of its values is set by whoever fills it.
	 */
	private String strIsDemoset;//	是否设置了试用套餐
	
	/**
	 * Accessors are not in field order; each of the twenty-one fields has exactly one getter and
	 * one setter.
	 */
	public String getStrIsDemoset() {
		return strIsDemoset;
	}
	public void setStrIsDemoset(String strIsDemoset) {
		this.strIsDemoset = strIsDemoset;
	}
	public String getStrCid() {
		return strCid;
	}
	public void setStrCid(String strCid) {
		this.strCid = strCid;
	}
	public String getStrUseTime() {
		return strUseTime;
	}
	public void setStrUseTime(String strUseTime) {
		this.strUseTime = strUseTime;
	}
	public String getStrUseName() {
		return strUseName;
	}
	public void setStrUseName(String strUseName) {
		this.strUseName = strUseName;
	}
	public String getStrPassword() {
		return strPassword;
	}
	/**
	 * Stored and returned unchanged, with no transformation.
	 */
	public void setStrPassword(String strPassword) {
		this.strPassword = strPassword;
	}
	public String getStrEmail() {
		return strEmail;
	}
	public void setStrEmail(String strEmail) {
		this.strEmail = strEmail;
	}
	public String getStrPhone() {
		return strPhone;
	}
	public void setStrPhone(String strPhone) {
		this.strPhone = strPhone;
	}
	public String getStrRegTime() {
		return strRegTime;
	}
	public void setStrRegTime(String strRegTime) {
		this.strRegTime = strRegTime;
	}
	public String getStrEndTime() {
		return strEndTime;
	}
	public void setStrEndTime(String strEndTime) {
		this.strEndTime = strEndTime;
	}
	public String getStrRegCloudTime() {
		return strRegCloudTime;
	}
	public void setStrRegCloudTime(String strRegCloudTime) {
		this.strRegCloudTime = strRegCloudTime;
	}
	public String getStrState() {
		return strState;
	}
	public void setStrState(String strState) {
		this.strState = strState;
	}
	public String getStrVip() {
		return strVip;
	}
	public void setStrVip(String strVip) {
		this.strVip = strVip;
	}
	/**
	 * A text flag like strVip and strIsDemoset; callers compare the string themselves.
	 */
	public String getStrDeleted() {
		return strDeleted;
	}
	public void setStrDeleted(String strDeleted) {
		this.strDeleted = strDeleted;
	}
	public String getStrProductCode() {
		return strProductCode;
	}
	public void setStrProductCode(String strProductCode) {
		this.strProductCode = strProductCode;
	}
	public String getStrSerIP() {
		return strSerIP;
	}
	public void setStrSerIP(String strSerIP) {
		this.strSerIP = strSerIP;
	}
	public String getStrWebPort() {
		return strWebPort;
	}
	public void setStrWebPort(String strWebPort) {
		this.strWebPort = strWebPort;
	}
	public String getStrRdpPort() {
		return strRdpPort;
	}
	public void setStrRdpPort(String strRdpPort) {
		this.strRdpPort = strRdpPort;
	}
	public String getStrRegion() {
		return strRegion;
	}
	public void setStrRegion(String strRegion) {
		this.strRegion = strRegion;
	}
	public String getStrConfig() {
		return strConfig;
	}
	public void setStrConfig(String strConfig) {
		this.strConfig = strConfig;
	}
	public String getStrVipVersionName() {
		return strVipVersionName;
	}
	public void setStrVipVersionName(String strVipVersionName) {
		this.strVipVersionName = strVipVersionName;
	}
	public String getStrCaption() {
		return strCaption;
	}
	public void setStrCaption(String strCaption) {
		// Setters accept any string, including null, without checks.
		this.strCaption = strCaption;
	}
	
	
}
