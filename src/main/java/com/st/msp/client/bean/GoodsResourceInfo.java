/*
 * Holds one goods-source listing (id, type code, release time, blacklist count and text) as plain
 * fields. It is Serializable so a list of them can sit in a Bundle, which requires every field
 * added later to be serializable too.
 */
package com.st.msp.client.bean;

import java.io.Serializable;

/**
 * 
 * 货源信息（放在Bundle的列表里传递，所以是Serializable）
 * 
 */
public class GoodsResourceInfo implements Serializable {

	private int id;

	/**
	 * 1为新货源
	 */
	private int messageType;

	/**
	 * Kept as the text received; nothing here parses it.
	 */
	private String releaseTime;

	/**
	 * 该电话被拉黑的次数
	 */
	private int blackListTime;

	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public int getBlackListTime() {
		return blackListTime;
	}

	public void setBlackListTime(int blackListTime) {
		this.blackListTime = blackListTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
