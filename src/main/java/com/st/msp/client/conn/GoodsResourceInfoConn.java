/*
 * Queries goods-source intelligence, warning text and counts from the common service, and submits
 * blacklist reports. Each method builds a GBK-encoded URL, calls ConnUtil.getStringFromHttp and
 * turns the JSON reply into a ConnResult. The reply's "result" int selects how "returnInfo" is
 * read: as a list of GoodsResourceInfo, a TextInfo, a fixed message or a server message string.
 * The URL fields are public statics built from ConnConfigure.COMMON_SERVICE_NAME at class load and
 * refreshed by setMyUrl. A null return means no response string came back.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.GoodsResourceInfo;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsResourceInfoConn {
	private static final String TAG = "GoodsResourceInfoConn";
	
	//查询货源情报信息服务地址
	public static String QUERY_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=querySourceofGoods";
	
	//查询最新货源情报信息服务地址
	public static String QUERY_NEW_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=getNewSourceofGoods";
	
	//查询最新的警告信息地址
	public static String QUERY_WARNMSG_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=getWarnMessage";
	
	//查询历史货源情报
	public static String QUERY_HIS_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=queryHisSourceofGoods";

	//查询货源情报数量信息
	public static String QUERY_NUM_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=querySourceofGoodsNum";
	
	//拉入黑名单提交信息
	public static String PULL_INTO_BLACKLIST_URL = 
		ConnConfigure.COMMON_SERVICE_NAME + "?method=pullIntoBlackList";
	
	/**
	 * Must be called after COMMON_SERVICE_NAME changes, because the initializers above captured
	 * its earlier value. All six URLs are rebuilt.
	 */
	public static void setMyUrl(){
		QUERY_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=querySourceofGoods";
		
		QUERY_NEW_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=getNewSourceofGoods";
		
		QUERY_WARNMSG_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=getWarnMessage";
		
		QUERY_HIS_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=queryHisSourceofGoods";
		
		QUERY_NUM_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=querySourceofGoodsNum";
		
		PULL_INTO_BLACKLIST_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=pullIntoBlackList";
	}
	
	/**
	 * 查询历史货源情报信息
	 * @param startPlace	路线起点
	 * @param endPlace		路线终点
	 * @param timespan		时间段
	 * @return			返回结果
	 */
	public ConnResult queryHisSourceofGoods(String startPlace, String endPlace, int timespan) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(QUERY_HIS_URL);
		
		try {
			url.append('&');
			url.append("lineStartPlace=");
			// startPlace and endPlace are required. URLEncoder.encode throws NullPointerException
			// for null, and nothing here catches it.
			url.append(URLEncoder.encode(startPlace, "GBK"));
			
			url.append('&');
			url.append("lineEndPlace=");
			url.append(URLEncoder.encode(endPlace, "GBK"));

			url.append('&');
			url.append("timeSpan=");
			// The span is multiplied by 60 before sending, so a timespan of 3 goes out as
			// timeSpan=180.
			url.append(timespan*60);
			
		} catch (UnsupportedEncodingException e1) {
			// If encoding fails, the request is still sent with only the parameters appended
			// before the failure.
			e1.printStackTrace();
		}
		Debug.i(TAG, "querySourceofGoodsUrl = " + url.toString());
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			Debug.i(TAG, result_str);
			try {
				// connResult is created before parsing. A JSONException therefore leaves a
				// non-null result that may carry a code but no result object.
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// Codes 1 and 2 both carry a record array here, and code 0 carries a message
				// string. Any other code leaves the result object unset.
				if (connResult.getResultCode() == 1
						|| connResult.getResultCode() == 2) {
					JSONArray goodsInfoArray = result.getJSONArray("returnInfo");
					List<GoodsResourceInfo> list =  new ArrayList<GoodsResourceInfo>();
					// An empty array yields an empty list, not null.
					for ( int i=0 ; i<goodsInfoArray.length() ; i++ ) {
						GoodsResourceInfo info = new GoodsResourceInfo();
						JSONObject oneGoodsInfo = goodsInfoArray.getJSONObject(i);
						info.setId(oneGoodsInfo.getInt("id"));
						info.setMessageType(oneGoodsInfo.getInt("messageType"));
						info.setReleaseTime(oneGoodsInfo.getString("releaseTime"));
						// Only this history query reads "blNum", stored through setBlackListTime;
						// the newest-goods query below leaves it unset.
						info.setBlackListTime(oneGoodsInfo.getInt("blNum"));
						info.setContent(oneGoodsInfo.getString("content"));
						list.add(info);
					}
					connResult.setResultObject(list);
				} else if (connResult.getResultCode() == 0) {
					connResult.setResultObject(result.getString("returnInfo"));
				}  
			} catch (JSONException e) {
				Debug.w(TAG, e.getMessage(), e);
			}
		} 
		return connResult;
	}
	
	/**
	 * 获取警告信息
	 * @return			返回结果
	 */
	public ConnResult queryWarnMsg() {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(QUERY_WARNMSG_URL);

		Debug.i(TAG, "querySourceofGoodsUrl = " + url.toString());
		
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			Debug.i(TAG, result_str);
			try {
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// Only code 1 sets a result object, the "returnInfo" string. Code 0 and any other
				// code leave it unset.
				if (connResult.getResultCode() == 1) 
					connResult.setResultObject(result.getString("returnInfo"));
			} catch (JSONException e) {
				Debug.w(TAG, e.getMessage(), e);
			}
		} 
		return connResult;
	}
	
	/**
	 * 查询货源情报数量信息
	 * @return			返回结果
	 */
	public ConnResult querySourceofGoodsNum() {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(QUERY_NUM_URL);

		Debug.i(TAG, "querySourceofGoodsUrl = " + url.toString());
		
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			Debug.i(TAG, result_str);
			try {
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// Code 1 returns a nested object whose "text" field becomes a TextInfo. Code 0
				// returns a plain message string.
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
	
	/**
	 * 拉入黑名单
	 * @param phone		用户登陆电话
	 * @param reason	拉入理由
	 * @param tels		拉入黑名单的电话
	 * @return			返回结果
	 */
	public ConnResult pullBlackList(String phone, String reason, String tels) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(PULL_INTO_BLACKLIST_URL);
		
		// phone and tels are appended verbatim without URL encoding, and tels is sent under the
		// name blackPhones. Only reason goes through GBK encoding.
		if (phone != null && phone.length() > 0) {
			url.append("&phone=" + phone);
		}
		try {
			if (reason != null && reason.length() > 0) {
				url.append("&reason=");
				url.append(URLEncoder.encode(reason, "GBK"));
			}
		} catch (Exception e) {
			Debug.w(TAG, e.getMessage(), e);
		}
		if (tels != null && tels.length() > 0) {
			url.append("&blackPhones=" + tels);
		}
		
		Debug.i(TAG, "queryUrl = " + url.toString());
		
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			Debug.i(TAG, result_str);
			try {
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// On success, the server's returnInfo is ignored and a fixed confirmation string
				// is returned instead.
				if (connResult.getResultCode() == 1) 
					connResult.setResultObject("标黑成功");
				else if (connResult.getResultCode() == 0) {
					connResult.setResultObject(result.getString("returnInfo"));
				}
			} catch (JSONException e) {
				Debug.w(TAG, e.getMessage(), e);
			}
		} 
		return connResult;
	}
	
	/**
	 * 查询最新货源情报信息
	 * @param id			起始情报编号
	 * @param startPlace	路线起点
	 * @param endPlace		路线终点
	 * @param time			时间段
	 * @return			返回结果
	 */
	public ConnResult queryNewSourceofGoods(int id, String startPlace, String endPlace, int time) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(QUERY_NEW_URL);
		try {
			url.append("&");
			url.append("id=");
			// id is sent as a plain integer. The route and time span after it are encoded and
			// scaled as in the history query.
			url.append(id);
			
			url.append('&');
			url.append("lineStartPlace=");
			url.append(URLEncoder.encode(startPlace, "GBK"));
			
			url.append('&');
			url.append("lineEndPlace=");
			url.append(URLEncoder.encode(endPlace, "GBK"));
			
			url.append('&');
			url.append("timeSpan=");
			url.append(time*60);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		Debug.i(TAG, "getNewSourceofGoods = " + url.toString());
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
		if (result_str != null) {
			Debug.i(TAG, result_str);
			try {
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				// Unlike the history query, only code 1 is read as a record list, and "blNum" is
				// not parsed.
				if (connResult.getResultCode() == 1) {
					JSONArray goodsInfoArray = result.getJSONArray("returnInfo");
					List<GoodsResourceInfo> list =  new ArrayList<GoodsResourceInfo>();
					for ( int i=0 ; i<goodsInfoArray.length() ; i++ ) {
						GoodsResourceInfo info = new GoodsResourceInfo();
						JSONObject oneGoodsInfo = goodsInfoArray.getJSONObject(i);
						info.setId(oneGoodsInfo.getInt("id"));
						info.setMessageType(oneGoodsInfo.getInt("messageType"));
						info.setReleaseTime(oneGoodsInfo.getString("releaseTime"));
						info.setContent(oneGoodsInfo.getString("content"));
						list.add(info);
					}
					connResult.setResultObject(list);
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
