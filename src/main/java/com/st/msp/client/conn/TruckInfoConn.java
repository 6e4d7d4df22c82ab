/*
 * Builds GET request URLs for truck queries, sends them with ConnUtil.getStringFromHttp in GBK,
 * and turns JSON replies into ConnResult objects. The three query methods each add GBK-encoded
 * parameters to their own base URL and all pass the URL to getTruckList. getTruckList maps a
 * "returnInfo" array to TruckInfo objects when "result" is 1, or keeps the message string when it
 * is 0. The base URLs are static and mutable and are built from ConnConfigure.COMMON_SERVICE_NAME,
 * so setMyUrl must run after that name changes or requests keep going to the old service.
 * reportMonitorVehicleNum and startTrackVehicle send their request and discard the reply.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckInfoConn {
    private static final String TAG = "TrackConn";
    public static final int DEFAULT_SEARCH_SIZE = 15;
    // 根据用户身份获取其所用车辆的跟踪列表
    private static String FLEET_OWNER_TRACK_LIST_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getMyTruckList";
    // 根据车牌号获取车辆的跟踪列表
    private static String GET_TRACKLIST_FROM_LICENSENUMBER_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryTruckByTruckInfo";
    
    // 根据车牌号获取车辆的跟踪信息
    private static String GET_TRACKINFO_FROM_LICENSENUMBER_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryLatestPositionByTruckInfo";

    
    // 根据用户姓名获取车辆的跟踪信息
    private static String QUERY_TRACKINFO_FROM_USER_NICK_NAME_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryTruckByTruckInfo";
		

    // 上报监控车辆数目
    private static String REPORT_MONITOR_VEHICLE_NUM_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=reportMonitorVehicleNum";

    // 启动车辆跟踪
    private static String START_TRACKVEHICLE_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=startTrackVehicle";


    
    /**
     * Each assignment must match its field initializer exactly. A URL field added above needs a
     * line here too, or it keeps the service name read when the class was loaded.
     */
    public static void setMyUrl() {
        FLEET_OWNER_TRACK_LIST_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getMyTruckList";
        GET_TRACKLIST_FROM_LICENSENUMBER_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=queryTruckByTruckInfo";
        GET_TRACKINFO_FROM_LICENSENUMBER_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=queryLatestPositionByTruckInfo";
        QUERY_TRACKINFO_FROM_USER_NICK_NAME_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=queryTruckByTruckInfo";
        REPORT_MONITOR_VEHICLE_NUM_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=reportMonitorVehicleNum";
        START_TRACKVEHICLE_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=startTrackVehicle";
	}
    
    /**
     * No query parameters are added, so the reply depends only on what the service knows about the
     * caller.
     */
    public ConnResult getFleetOwnerTruckList() {
    	return getTruckList(FLEET_OWNER_TRACK_LIST_URL);
    }

    /**
     * Builds a URL such as base + "&licensePlateNumber=<encoded>&startIndex=0&size=15". If
     * encoding throws, the URL already ends in "licensePlateNumber=", and it is sent without
     * startIndex or size.
     */
    public ConnResult getTrackListFromLicenseNumber(String licenseNumber, int startIndex, int size) {
        StringBuilder url = new StringBuilder(GET_TRACKLIST_FROM_LICENSENUMBER_URL);
        try {
            url.append('&');
            url.append("licensePlateNumber=");
            // URLEncoder turns non-ASCII plate characters into GBK %XX byte pairs. A null
            // licenseNumber throws NullPointerException, which is not caught here.
            url.append(URLEncoder.encode(licenseNumber, "GBK"));
            url.append('&');
            url.append("startIndex=");
            url.append(startIndex);
            url.append('&');
            url.append("size=");
            url.append(size);
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }
    	return getTruckList(url.toString());
    }

    /**
     * Only the plate is added. The reply goes through the same list parser, so the latest position
     * comes back as a List of TruckInfo like the other queries.
     */
    public ConnResult getTrackInfoFromLicenseNumber(String licenseNumber) {
        StringBuilder url = new StringBuilder(GET_TRACKINFO_FROM_LICENSENUMBER_URL);
        try {
            url.append('&');
            url.append("licensePlateNumber=");
            url.append(URLEncoder.encode(licenseNumber, "GBK"));
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }
    	return getTruckList(url.toString());
    }

    /**
     * Uses the same service method as the plate query, but filters by customerName instead of
     * licensePlateNumber, with the same paging parameters.
     */
    public ConnResult queryTrackInfoByUserNickName(String customerName, int startIndex, int size) {
        StringBuilder url = new StringBuilder(QUERY_TRACKINFO_FROM_USER_NICK_NAME_URL);
		try {
		    url.append('&');
		    url.append("customerName=");
            url.append(URLEncoder.encode(customerName, "GBK"));
            url.append('&');
            url.append("startIndex=");
            url.append(startIndex);
            url.append('&');
            url.append("size=");
            url.append(size);
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }
    	return getTruckList(url.toString());
    }
    
    /**
     * Returns null when the HTTP call yields no text. The ConnResult is created before parsing, so
     * a JSONException after that point returns a result with only the fields set so far. For
     * example, if "result" is missing, no code is set. Codes other than 0 and 1 leave the result
     * object unset.
     */
    private ConnResult getTruckList(String url) {
    	ConnResult connResult = null;
    	Debug.i(TAG, "url = " + url);
		String result_str = ConnUtil.getStringFromHttp(url, "GBK");
		Debug.i(TAG, result_str);
		if (result_str != null) {
			try {
				connResult = new ConnResult();
				JSONObject result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                if (connResult.getResultCode() == 1) {
					JSONArray infoArray = result.getJSONArray("returnInfo");
					List<TruckInfo> list = new ArrayList<TruckInfo>();
					for (int i = 0; i < infoArray.length(); i++) {
                        TruckInfo trackInfo = new TruckInfo();
                        JSONObject trackInfoJSONObject = infoArray.getJSONObject(i);
						// Only customerName is optional. Every key read below is required, and one
						// missing key throws, abandoning the whole list while code 1 stays set.
						if(trackInfoJSONObject.has("customerName")){
                            trackInfo.setCustomerName(trackInfoJSONObject.getString("customerName"));
						}
                        trackInfo.setDirection(trackInfoJSONObject.getString("direction"));
                        // The double is narrowed to float, which keeps only about seven
                        // significant digits of the coordinate.
                        trackInfo.setLatitude((float)trackInfoJSONObject.getDouble("latitude"));
                        trackInfo.setLongitude((float)trackInfoJSONObject.getDouble("longitude"));
                        trackInfo.setLicensePlateNumber(trackInfoJSONObject.getString("licensePlateNumber"));
                        trackInfo.setPosition(trackInfoJSONObject.getString("position"));
                        trackInfo.setSpeed(trackInfoJSONObject.getString("speed"));
                        trackInfo.setStatus(trackInfoJSONObject.getString("status"));
                        trackInfo.setTime(trackInfoJSONObject.getString("time"));
						list.add(trackInfo);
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
     * The count is an int, so it needs no encoding. The request is made for its side effect, and
     * the reply is ignored.
     */
    public static void reportMonitorVehicleNum(int num) {
        StringBuilder url = new StringBuilder(
                REPORT_MONITOR_VEHICLE_NUM_URL);
        url.append('&');
        url.append("num=");
        url.append(num);
        Debug.i(TAG, url.toString());
        ConnUtil.getStringFromHttp(url.toString(), "GBK");
    }

    /**
     * Joins plates with commas, so ["A1","B2"] becomes "A1,B2". The whole string is then encoded,
     * which sends each comma as %2C. An empty list sends an empty licensePlateNumber value.
     */
    public static void startTrackVehicle(List<String> list) {
        StringBuilder url = new StringBuilder(START_TRACKVEHICLE_URL);
        url.append('&');
        url.append("licensePlateNumber=");

        StringBuilder plateNumbers = new StringBuilder();
        for (String string : list) {
            plateNumbers.append(string);
            plateNumbers.append(',');
        }
        // 去掉末尾多余的逗号
        if (plateNumbers.length() > 0) {
            plateNumbers.deleteCharAt(plateNumbers.length() - 1);
        }
        try {
            // If encoding fails, the parameter stays empty and the request is still sent.
            url.append(URLEncoder.encode(plateNumbers.toString(), "GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ConnUtil.getStringFromHttp(url.toString(), "GBK");
    }

}
