/*
 * Sends GBK-encoded requests to the common service through ConnUtil.getStringFromHttp and wraps
 * the outcome in a ConnResult. Each request names its service method in the query string. Both
 * URLs are static strings built from ConnConfigure.COMMON_SERVICE_NAME, and setMyUrl rebuilds
 * them.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 用户意见反馈链接类
 */
public class FeedBackConn {
	
	private static final String TAG = "FeedBackConn";
	
	//用户意见反馈URL
	private static String UPDATA_USER_FEED_BACK_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=giveAdvice";
	//查询车辆周边信息URL
	private static String SEARCH_VEHICLE_SURROUNDING_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=searchVehicleSurrounding";

	/**
	 * The static initializers read COMMON_SERVICE_NAME only once, at class load. After that name
	 * changes, this must be called, or requests keep going to the old address.
	 */
	public static void setMyUrl() {
		UPDATA_USER_FEED_BACK_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=giveAdvice";
		SEARCH_VEHICLE_SURROUNDING_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=searchVehicleSurrounding";
	}

	/**
	 * 用户意见反馈
	 * @param suggestion	反馈内容
	 * @param contact		联系方式
	 * @return				返回结果
	 */
	public static ConnResult feedBack (String suggestion, String contact) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(UPDATA_USER_FEED_BACK_URL);
		try {
	    	url.append("&suggestion=");
	    	url.append(URLEncoder.encode(suggestion, "GBK"));
	    	// contact is optional, and a null or empty value leaves the parameter out. suggestion
	    	// is always encoded, so a null suggestion throws NullPointerException.
	    	if (contact != null && contact.length() > 0) {
	    		url.append("&contact=");
		    	url.append(URLEncoder.encode(contact, "GBK"));
	    	}
		} catch (UnsupportedEncodingException e) {
			Debug.w(TAG, e.getMessage());
		}
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
        
		Debug.i(TAG, url.toString());
		
        // The reply body is not parsed. Any non-null response yields result code 1, and a null
        // response returns null.
        if (result_str != null) {
        	connResult = new ConnResult();
        	connResult.setResultCode(1);
        }
        return connResult;
	}

	/**
	 * 查询车辆周边信息
	 * @param type			查询类型
	 * @param detail		查询详情
	 * @return				始终返回null
	 */
	public static ConnResult searchVehicleSurrounding (String type, String detail) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(SEARCH_VEHICLE_SURROUNDING_URL);
		try {
	    	url.append("&type=");
	    	url.append(URLEncoder.encode(type, "GBK"));
	    	if (detail != null && detail.length() > 0) {
	    		url.append("&detail=");
		    	url.append(URLEncoder.encode(detail, "GBK"));
	    	}
		} catch (UnsupportedEncodingException e) {
			Debug.w(TAG, e.getMessage());
		}
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
        
		Debug.i(TAG, url.toString());
		Debug.i(TAG, result_str);
		
        // connResult is never assigned, so the caller always gets null; the response is only
        // logged.
        return connResult;
	}
}
