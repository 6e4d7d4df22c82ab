/*
 * A one-field holder: the text is returned exactly as set, null included.
 */
package com.st.msp.client.bean;

/**
 * 
 * 服务器返回的一段文字
 * 
 */
public class TextInfo {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
