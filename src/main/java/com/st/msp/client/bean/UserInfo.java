/*
 * Mutable holder for the logged-in user's name, licence plate (cph), password, user type, Chinese
 * display name and map choice, together with public constants for those values and for preference
 * keys.
 */
package com.st.msp.client.bean;

/**
 * 
 * 用户信息
 * 
 */
public class UserInfo {

	/**
	 * Key string for storing or looking up the user type; its value is the plain text "userType".
	 */
	public static final String USERTYPE = "userType";

	/**
	 * Possible userType values: 0 and 1 mark the two user kinds, and -1 marks that no user is set.
	 */
	public static final int FLEET_OWNER = 0;

	public static final int OFFICE_USER = 1;

	public static final int USER_IS_NULL = -1;

	/**
	 * String USER_CHINESE_NAME<br>
	 * 用户的中文名称
	 */
	public static final String USER_CHINESE_NAME = "userChineseName";

	/**
	 * Login modes: 0 logs in with user name and password, 1 logs in with the licence plate number.
	 */
	public static final int LOGIN_BY_USER_PSW = 0;

	public static final int LOGIN_BY_CPH = 1;

	/**
	 * Possible values for mapType: 1 selects Google Maps and 2 selects Baidu Maps.
	 */
	public static final int GOOGLE_MAP = 1;
	public static final int BAIDU_MAP = 2;

	/**
	 * 用户名
	 */
	private String userName;

	/**
	 * 用户的车牌号
	 */
	private String cph;

	/**
	 * 用户密码
	 */
	private String passwd;

	/**
	 * 用户的类型
	 */
	private int userType;

	/**
	 * 用户的中文名称
	 */
	private String userChineseName;

	/**
	 * 用户使用的地图类型
	 */
	private int mapType;

	/**
	 * 登录方式
	 */
	private int logintType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserChineseName() {
		return userChineseName;
	}

	public void setUserChineseName(String userChineseName) {
		this.userChineseName = userChineseName;
	}
	
	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}
	
	public String getCph() {
		return cph;
	}
	
	public void setCph(String cph) {
		this.cph = cph;
	}
}
