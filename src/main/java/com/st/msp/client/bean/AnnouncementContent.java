/*
 * Carries one announcement (title, type, release time, body and the ids of the announcements
 * before and after it) through plain getters and setters that check nothing. Being Serializable,
 * the whole object travels in an Intent extra. Any field added later must also be serializable, or
 * writing the extra fails.
 */
package com.st.msp.client.bean;

import java.io.Serializable;

/**
 * 
 * 公告（作为Intent的extra传递，所以是Serializable）
 * 
 */
public class AnnouncementContent implements Serializable {

	private String title;

	/**
	 * The id that other announcements store in their previousMessageId and nextMessageId.
	 */
	private int messageId;

	/**
	 * 公告类别
	 */
	private String messageType;

	private String releaseTime;

	private String content;

	/**
	 * 上一条、下一条公告的id
	 */
	private int previousMessageId;

	private int nextMessageId;

	/**
	 * 是否为新公告
	 */
	private boolean newFlag;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPreviousMessageId() {
		return previousMessageId;
	}

	public void setPreviousMessageId(int previousMessageId) {
		this.previousMessageId = previousMessageId;
	}

	public int getNextMessageId() {
		return nextMessageId;
	}

	public void setNextMessageId(int nextMessageId) {
		this.nextMessageId = nextMessageId;
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}
}
