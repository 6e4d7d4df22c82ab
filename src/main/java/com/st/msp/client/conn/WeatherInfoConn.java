/*
 * Fetches weather details for one truck by plate number and wraps them in a WeatherInfo inside a
 * ConnResult. The base URL ends with "licensePlateNumber=", so the encoded plate is appended
 * directly. On code 1 the city, low and high temperature and weather text are copied out; other
 * codes leave the object null. setMyUrl must run after ConnConfigure.COMMON_SERVICE_NAME changes.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.WeatherInfo;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfoConn {
    private static final String TAG = "WeatherInfoConn";
    private static String GET_WEATHER_INFO = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=queryTruckWeather&licensePlateNumber=";
    public static void setMyUrl() {
        GET_WEATHER_INFO = ConnConfigure.COMMON_SERVICE_NAME
        + "?method=queryTruckWeather&licensePlateNumber=";
	}

    public ConnResult getWeatherInfoFromLicenseNumber(
            String licenseNumber) {
        ConnResult r = null;
        StringBuilder url = new StringBuilder(GET_WEATHER_INFO);
        try {
            // If encoding fails, the URL is still sent with an empty plate value.
            url.append(URLEncoder.encode(licenseNumber, "GBK"));
        } catch (UnsupportedEncodingException e) {
            Debug.w(TAG, e.getMessage());
        }
        String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK");
        // A null reply makes the method return null rather than an empty ConnResult.
        if (result_str != null) {
            try {
                r = new ConnResult();
                JSONObject result = new JSONObject(result_str);
                r
                        .setResultCode(result.getInt("result"));
                if (r.getResultCode() == 1) {
                    JSONObject weatherInfoJson=result
                            .getJSONObject("returnInfo");
                    WeatherInfo weatherInfoBean = null;
                    if(weatherInfoJson.getString("city")!=null){
                        weatherInfoBean = new WeatherInfo();
                        // All four keys are required strings. A missing one throws, which is
                        // logged, and the ConnResult is returned with its code set and no object.
                        weatherInfoBean.setCity(weatherInfoJson.getString("city"));
                        weatherInfoBean.setLowTemp(weatherInfoJson.getString("lowTemp"));
                        weatherInfoBean.setHighTemp(weatherInfoJson.getString("highTemp"));
                        weatherInfoBean.setWeather(weatherInfoJson.getString("weather"));
                    }
                    r
                            .setResultObject(weatherInfoBean);
                    // Writes the raw returnInfo JSON to standard output, separately from the Debug
                    // log.
                    System.out.println(weatherInfoJson);
                }
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return r;
    }
}
