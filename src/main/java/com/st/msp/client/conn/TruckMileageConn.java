/*
 * Requests today's driving statistics for one plate and wraps them in a TruckMileage inside a
 * ConnResult. The base URL already ends with "licensePlateNumber=", so the encoded plate is
 * appended directly, followed by a start and end time covering the current day. setMyUrl rebuilds
 * the base from ConnConfigure.COMMON_SERVICE_NAME and must be called again when that name changes.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckMileage;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckMileageConn {
    private static final String TAG = "TruckMileageConn";
    private static String GET_TRUCKMILEAGE_CONN = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryTruckMileage&licensePlateNumber=";
    public static void setMyUrl() {
        GET_TRUCKMILEAGE_CONN = ConnConfigure.COMMON_SERVICE_NAME
        + "?method=queryTruckMileage&licensePlateNumber=";
	}

    public ConnResult getTruckMileageFromLicenseNumber(
            String licenseNumber) {
        ConnResult r = null;
        StringBuilder url = new StringBuilder(GET_TRUCKMILEAGE_CONN);
        try {
            url.append(URLEncoder.encode(licenseNumber, "GBK"));
            // The day is taken from the device clock and default time zone. A new formatter is
            // made on each call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.SIMPLIFIED_CHINESE);
            String today = sdf.format(new Date());
            // "%20" is an already-encoded space, so the service receives "<day> 00:00:00" through
            // "<day> 23:59:59" for the yyyy-MM-dd day formatted above.
            url.append("&startTime=" + today + "%2000:00:00");
            url.append("&endTime=" + today + "%2023:59:59");
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }
        // Returns null below when no text comes back. The URL is logged only after the request
        // finishes.
        String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
        Debug.i(TAG, url.toString());
        Debug.i(TAG, result_str);
        if (result_str != null) {
            try {
                r = new ConnResult();
                JSONObject result = new JSONObject(result_str);
                r
                        .setResultCode(result.getInt("result"));
                // Only code 1 sets a result object. A code 0 reply keeps its message unread and
                // leaves the object null, unlike the truck list parser.
                if (r.getResultCode() == 1) {
                    JSONObject truckMileageJson=result
                            .getJSONObject("returnInfo");
                    TruckMileage truckMileageBean = null;
                    if(truckMileageJson.getString("avgSpeed")!=null){
                        truckMileageBean = new TruckMileage();
                        // All four keys are read as strings. A missing one throws, which is
                        // logged, and the method returns the ConnResult with its code set and no
                        // object.
                        truckMileageBean.setAvgSpeed(truckMileageJson.getString("avgSpeed"));
                        truckMileageBean.setDrivingtime(truckMileageJson.getString("drivingtime"));
                        truckMileageBean.setMaxSpeed(truckMileageJson.getString("maxSpeed"));
                        truckMileageBean.setMileage(truckMileageJson.getString("mileage"));
                    }
                    r
                            .setResultObject(truckMileageBean);
                }
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return r;
    }
}
