/*
 * Builds requests for two device methods on the common web service: looking up a GPS device's
 * latest positions and marking a device as having passed its online check. Unlike the other
 * connection classes these are instance methods, but the URLs they use are still cached in static
 * fields that setMyUrl must rebuild after a server switch. Both methods wrap the JSON reply in a
 * ConnResult, with code 1 carrying data and code 0 carrying an error string.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.EquipmentInfo;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 连接WEB服务端的设备相关信息
 * 
 */
public class EquipmentConn {

    private static final String TAG = "EquipmentConn";

    /** String QUERY_EQUIPMENT_POSITION_BY_EQUIPMENT_NUM_URL<br>通过端末GPS号获取车辆的位置 */
    private static String QUERY_EQUIPMENT_POSITION_BY_EQUIPMENT_NUM_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryLatestPositionByDevice";

    /** String UPDATA_EQUIPMENT_CHECK_SUCCESS_URL<br>连接服务器的WEB服务器更新设备为认证通过 */
    private static String UPDATA_EQUIPMENT_CHECK_SUCCESS_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=checkDeviceOnlineReport";
    
    /**
     * Rebuilds both URLs from the current ConnConfigure.COMMON_SERVICE_NAME after vipSet or
     * normalSet.
     */
    public static void setMyUrl(){
        QUERY_EQUIPMENT_POSITION_BY_EQUIPMENT_NUM_URL = ConnConfigure.COMMON_SERVICE_NAME
                + "?method=queryLatestPositionByDevice";
        UPDATA_EQUIPMENT_CHECK_SUCCESS_URL = ConnConfigure.COMMON_SERVICE_NAME
                + "?method=checkDeviceOnlineReport";
    }

    /**
     * ConnResult queryEquipmentPositionByEquipmentNum(String gpsNumber)<br>
     * 得到设备相关的信息
     * 
     * @param gpsNumber
     * @return
     */
    public ConnResult queryEquipmentPositionByEquipmentNum(String gpsNumber) {
        ConnResult connResult = null;
        StringBuilder url = new StringBuilder(QUERY_EQUIPMENT_POSITION_BY_EQUIPMENT_NUM_URL);
        try {
            url.append('&');
            url.append("gpsNumber=");
            // A null gpsNumber makes URLEncoder.encode throw NullPointerException, which this
            // catch does not handle.
            url.append(URLEncoder.encode(gpsNumber, ConnConfigure.CHARSET));
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }

        String result_str = ConnUtil.getStringFromHttp(url.toString(), ConnConfigure.CHARSET);
        // Logs the raw reply, which is null after a network failure.
        Debug.i(TAG, result_str);
        JSONObject result = null;
        List<EquipmentInfo> list = null;
        if (result_str != null) {
            try {
                connResult = new ConnResult();
                result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                // The device query returns a JSON array, so one device number can yield several
                // EquipmentInfo entries, possibly none.
                if (connResult.getResultCode() == 1) {
                    EquipmentInfo equipmentInfo = null;
                    JSONArray infoArray = result.getJSONArray("returnInfo");
                    JSONObject equipmentInfoJSONObject = null;
                    list = new ArrayList<EquipmentInfo>();
                    for (int i = 0; i < infoArray.length(); i++) {
                        equipmentInfo = new EquipmentInfo();
                        equipmentInfoJSONObject = infoArray.getJSONObject(i);
                        // Coordinates are read as double and narrowed to float, so precision
                        // beyond about seven significant digits is lost.
                        equipmentInfo.setLatitude((float) equipmentInfoJSONObject.getDouble("latitude"));
                        equipmentInfo.setLongitude((float) equipmentInfoJSONObject.getDouble("longitude"));
                        equipmentInfo.setPosition(equipmentInfoJSONObject.getString("position"));
                        equipmentInfo.setTime(equipmentInfoJSONObject.getString("time"));
                        equipmentInfo.setGpsNumber(equipmentInfoJSONObject.getString("gpsNumber"));
                        // truckBind is kept as the raw string from the reply, with no parsing.
                        equipmentInfo.setTruckBind(equipmentInfoJSONObject.getString("truckBind"));
                        list.add(equipmentInfo);
                    }
                    connResult.setResultObject(list);
                } else if (connResult.getResultCode() == 0) {
                    connResult.setResultObject(result.getString("returnInfo"));
                }
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
                // An incomplete reply is reported as null, the same as a network failure.
                connResult = null; // 返回内容不完整，按没有结果处理
            }
        }
        return connResult;
    }
    
    /**
     * 更新设备已经认证成功
     * @param gpsNumber
     * @return
     */
    public ConnResult updataEquipmentCheckSuccess(String gpsNumber) {
        ConnResult connResult = null;
        StringBuilder url = new StringBuilder(UPDATA_EQUIPMENT_CHECK_SUCCESS_URL);
        try {
            url.append('&');
            url.append("gpsNumber=");
            url.append(URLEncoder.encode(gpsNumber, ConnConfigure.CHARSET));
            // The check status is always sent as 1; this method has no way to send any other
            // value.
            url.append("&checkStatus=1");
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }

        String result_str = ConnUtil.getStringFromHttp(url.toString(), ConnConfigure.CHARSET);
        Debug.i(TAG, result_str);
        JSONObject result = null;
        if (result_str != null) {
            try {
                connResult = new ConnResult();
                result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                // Codes 1 and 0 both store the "returnInfo" text; any other code leaves the result
                // object null.
                if (connResult.getResultCode() == 1) {
                    connResult.setResultObject(result.getString("returnInfo"));
                } else if (connResult.getResultCode() == 0) {
                    connResult.setResultObject(result.getString("returnInfo"));
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so the returned ConnResult may hold a code with
                // no message, or the default code if the reply was not JSON at all.
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return connResult;
    }
}
