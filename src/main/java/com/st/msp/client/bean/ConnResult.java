/*
 * Pairs an int result code with an untyped payload. Callers must pick the cast for resultObject by
 * the code, because the class enforces neither.
 */
package com.st.msp.client.bean;

/**
 * 
 * 连接服务器的结果：resultCode 1、2为成功，0为失败（此时resultObject为错误信息）
 * 
 */
public class ConnResult {

	/**
	 * 结果码
	 */
	private int resultCode;

	/**
	 * 结果对象
	 */
	private Object resultObject;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public Object getResultObject() {
		return resultObject;
	}

	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}
}
