/*
 * Looks up a vehicle's track by licence plate and time range from the common service. The points
 * come back as TruckHistoryPath objects inside a ConnResult. The plate is GBK-encoded and appended
 * directly to a base URL that ends in "licensePlateNumber=". Points whose speed text equals
 * ZERO_VELOCITY are dropped. setMyUrl rebuilds the base URL from
 * ConnConfigure.COMMON_SERVICE_NAME.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckHistoryPath;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆历史轨迹链接类
 */
public class TruckHistoryPathConn {
	
	private static final String TAG = "TruckHistoryPathConn";
	//车辆历史轨迹查询URL
	private static String TRUCK_HISTORY_PATH = ConnConfigure.COMMON_SERVICE_NAME
	+ "?method=queryTruckHistoryPath&licensePlateNumber=";
	//速度为零的轨迹点不加入结果
	private static final String ZERO_VELOCITY = "0.0公里/小时";
	
	public static void setMyUrl(){
		TRUCK_HISTORY_PATH = ConnConfigure.COMMON_SERVICE_NAME
		+ "?method=queryTruckHistoryPath&licensePlateNumber=";
	}

	/**
	 * 根据车牌号查询车辆历史轨迹
	 * @param licenseNumber	车牌号
	 * @param startTime		开始时间
	 * @param endTime		结束时间
	 * @return				返回结果
	 */
	public ConnResult getTruckHistoryPathFromLicenseNumber (String licenseNumber, String startTime,
			String endTime) {
		ConnResult connResult = null;
		StringBuilder url = new StringBuilder(TRUCK_HISTORY_PATH);
		try {
	    	// The plate must come first, because the base URL already ends with the parameter
	    	// name. A null plate throws NullPointerException.
	    	url.append(URLEncoder.encode(licenseNumber, "GBK"));
	    	SimpleDateFormat myFmt=new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
	    	myFmt.format(new Date());
	    	// Times are not URL-encoded. Spaces become %20 and ":00" is appended, so a date
	    	// followed by " 08:30" is sent as the date, then %2008:30:00. Inputs are therefore
	    	// expected to stop at minutes.
	    	url.append("&startTime=" + startTime.replace(" ", "%20") + ":00");
	    	url.append("&endTime=" + endTime.replace(" ", "%20") + ":00");
		} catch (UnsupportedEncodingException e) {
			Debug.w(TAG, e.getMessage());
		}
		String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
        
		Debug.i(TAG, url.toString());
		Debug.i(TAG, result_str);
		
        if (result_str != null) {
        	try {
				connResult = new ConnResult();
				JSONObject result =  new JSONObject(result_str);
				connResult.setResultCode(result.getInt("result"));
				if (connResult.getResultCode() == 1) {
					JSONArray TruckHistoryPathJsonList = result.getJSONArray("returnInfo");
					ArrayList<TruckHistoryPath> TruckHistoryPathList =  new ArrayList<TruckHistoryPath>();
					for ( int i=0 ; i<TruckHistoryPathJsonList.length() ; i++ ) {
						TruckHistoryPath truckHistoryPath = new TruckHistoryPath();
						JSONObject truckHistoryPathJson = TruckHistoryPathJsonList.getJSONObject(i);
						// Stationary points are skipped, so the list can be shorter than the
						// array, or empty. All five fields are read as strings. A missing one
						// throws, which leaves a result code but no result object.
						if (!truckHistoryPathJson.getString("speed").equals(ZERO_VELOCITY)) {
							truckHistoryPath.setSpeed(truckHistoryPathJson.getString("speed"));
							truckHistoryPath.setLatitude(truckHistoryPathJson.getString("latitude"));
							truckHistoryPath.setLongitude(truckHistoryPathJson.getString("longitude"));
							truckHistoryPath.setReportTime(truckHistoryPathJson.getString("reportTime"));
							truckHistoryPath.setDirection(truckHistoryPathJson.getString("direction"));
							
							TruckHistoryPathList.add(truckHistoryPath);
						}
					}
					connResult.setResultObject(TruckHistoryPathList);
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
