/*
 * Keeps login-related values in one private preferences file: user name, password, cph and its
 * password, the save and auto-login switches, a VIP flag, a mobile-network notice flag and the
 * last login type. Strings default to empty, savePasswd defaults to true, the other booleans
 * default to false, and the login type falls back to UserInfo.LOGIN_BY_USER_PSW. Every setter
 * commits right after its put, so each value is on disk when the setter returns and no call order
 * is needed between them.
 */
package com.st.msp.client.record;

import android.content.Context;
import android.content.SharedPreferences;
import com.st.msp.client.bean.UserInfo;

/**
 * sharedPreferences存储用户的简单信息比如用户的登陆名，是否保存登陆密码，是否自动登陆等并提供读写这些信息的方法
 */
public class UserInfoRecord {
	/**
	 * Created once and shared by all setters; commit writes every pending put on it, not only the
	 * latest one.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	/**
	 * 名称
	 */
	private static final String RECORD_NAME = "UserInfoRecord";
	/**
	 * 用户登陆名
	 */
	private static final String USERNAME = "userName";
	/**
	 * 登陆密码
	 */
	private static final String PASSWD = "passwd";
	/**
	 * 汽车牌号
	 */
	private static final String CPH = "cph";
	/**
	 * 汽车牌号登陆密码
	 */
	private static final String CPH_PSW = "cph_psw";
	/**
	 * 是否保存登陆密码
	 */
	private static final String SAVEPASSWD = "savePasswd";
	/**
	 * Defaults to false, unlike SAVEPASSWD, which defaults to true.
	 */
	private static final String SAVECPH = "saveCph";
	/**
	 * 是否自动登陆
	 */
	private static final String AUTO_LOGIN = "auto_login";
	/**
	 * VIP标记
	 */
	private static final String VIP_PASS = "VIP_PASS";
	/**
	 * 标记是否已经提示过本次登陆使用的是非wifi并且需要付费
	 */
	private static final String HAS_INFORM_USER_MOBILE_NET_NEED_PAY = "has_inform_user_mobile_net_need_pay";

	/**
	 * Holds an int login type; its default is taken from UserInfo when nothing is stored.
	 */
	private static final String LOGIN_TYPE = "login_type";

	/**
	 * 根据context获取sharedPreferences存储文件该context所在package与当前应用下文件的名称一致
	 * 
	 * @param context
	 */
	public UserInfoRecord(Context context) {
		sp = context.getSharedPreferences(RECORD_NAME, Context.MODE_PRIVATE);
		// Both handles come from the same named file, so reads see values committed by any setter.
		editor = sp.edit();
	}

	public String getUserName() {
		return sp.getString(USERNAME, "");
	}
	
	public String getCphPasswd() {
		return sp.getString(CPH_PSW, "");
	}
	
	public void setCphPasswd(String passwd) {
		// commit is synchronous and blocks the calling thread until the write finishes.
		editor.putString(CPH_PSW, passwd);
		editor.commit();
	}

	public void setUserName(String userName) {
		editor.putString(USERNAME, userName);
		editor.commit();
	}

	public String getPasswd() {
		return sp.getString(PASSWD, "");
	}

	public void setPasswd(String passwd) {
		editor.putString(PASSWD, passwd);
		editor.commit();
	}

	public boolean isSavePasswd() {
		// A fresh install therefore reports password saving as on before the user chooses.
		return sp.getBoolean(SAVEPASSWD, true);
	}

	public void setSavePasswd(boolean savePasswd) {
		editor.putBoolean(SAVEPASSWD, savePasswd);
		editor.commit();
	}

	public boolean isAutoLogin() {
		return sp.getBoolean(AUTO_LOGIN, false);
	}

	public void setAutoLogin(boolean autoLogin) {
		editor.putBoolean(AUTO_LOGIN, autoLogin);
		editor.commit();
	}

	public boolean isHasInformUserMobileNetNeedPay() {
		return sp.getBoolean(HAS_INFORM_USER_MOBILE_NET_NEED_PAY, false);
	}

	public void setHasInformUserMobileNetNeedPay(
			boolean hasInformUserMobileNetNeedPay) {
		editor.putBoolean(HAS_INFORM_USER_MOBILE_NET_NEED_PAY,
				hasInformUserMobileNetNeedPay);
		editor.commit();
	}

	public String getCph() {
		return sp.getString(CPH, "");
	}

	public void setCph(String cph) {
		editor.putString(CPH, cph);
		editor.commit();
	}

	public boolean isSavecph() {
		return sp.getBoolean(SAVECPH, false);
	}

	public void setSavecph(boolean savecph) {
		editor.putBoolean(SAVECPH, savecph);
		editor.commit();
	}

	/**
	 * 获取上次登录类型
	 */
	public int getLoginType() {
		// Returns the stored type, or UserInfo.LOGIN_BY_USER_PSW when none has been saved yet.
		return sp.getInt(LOGIN_TYPE, UserInfo.LOGIN_BY_USER_PSW);
	}

	public void setLoginType(int loginType) {
		editor.putInt(LOGIN_TYPE, loginType);
		editor.commit();
	}

	/**
	 * Writes the same key that isSaveVipPass reads.
	 */
	public void setVipPass(boolean vipPass) {
		editor.putBoolean(VIP_PASS, vipPass);
		editor.commit();
	}

	/**
	 * Returns false until setVipPass(true) has been committed.
	 */
	public boolean isSaveVipPass() {
		return sp.getBoolean(VIP_PASS, false);
	}
}
