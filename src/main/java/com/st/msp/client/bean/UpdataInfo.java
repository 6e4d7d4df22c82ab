/*
 * Describes an available release. Only versionCode is numeric, so it is the field a version
 * comparison can use; versionName can be set but has no getter here.
 */
package com.st.msp.client.bean;

/**
 * 
 * 新版本信息
 * 
 */
public class UpdataInfo {

	/**
	 * 版本名称
	 */
	private String versionName;

	/**
	 * 版本号
	 */
	private int versionCode;

	/**
	 * 下载地址
	 */
	private String url;

	/**
	 * 版本描述
	 */
	private String description;

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
