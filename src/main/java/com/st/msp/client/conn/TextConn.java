/*
 * Fetches a server-provided text by numeric id from the common service and returns it as a
 * TextInfo inside a ConnResult. setMyUrl refreshes the URL after ConnConfigure.COMMON_SERVICE_NAME
 * changes.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.util.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class TextConn {
	private static final String TAG = "TextConn";
	
	public static final int GET_LOGIN_BOTTOM_MARQUEE_TEXT = 1;
	public static final int GET_TEXT_RECOMMOND_TO_FRIEND = 2;
	public static final int GET_TEXT_GOODSRESOURCEWARNMSG = 3;
	
	private static String GET_TEXT_URL = ConnConfigure.COMMON_SERVICE_NAME
		+ "?method=getText";
	
	public static void setMyUrl(){
		GET_TEXT_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=getText";
	}

	/**
	 * 获取服务器信息数字类型
	 * @param textId	服务器信息数字类型
	 * @return			返回结果
	 */
	public ConnResult getServerInfoText(int textId) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(GET_TEXT_URL);
		// textId needs no encoding; for example, 2 produces "&textId=2" after the method
		// parameter.
		url.append('&');
		url.append("textId=");
		url.append(String.valueOf(textId));
		
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			try {
				// A reply that is not valid JSON, or that lacks "result", still returns this
				// non-null object with its fields unset. Only a null response string gives null.
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// Code 1 expects a nested object with a "text" field, and code 0 expects a message
				// string.
				if (connResult.getResultCode() == 1) {
					JSONObject info = result.getJSONObject("returnInfo");
					TextInfo textInfo = new TextInfo();
					textInfo.setText(info.getString("text"));
					connResult.setResultObject(textInfo);
				} else if (connResult.getResultCode() == 0) {
					connResult.setResultObject(result.getString("returnInfo"));
				}  
			} catch (JSONException e) {
				Debug.w(TAG, e.getMessage(), e);
			}
		} 
		return connResult;
	}
	
}
