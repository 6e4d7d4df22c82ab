/*
 * Logs a user in against the common service and provides one call that refreshes every connection
 * class's base URL. On each call, login rebuilds its own login and logout URLs from
 * ConnConfigure.COMMON_SERVICE_NAME. It puts userName, cph, mapType and the optional visitWay and
 * mobileInfo in the query string, and sends the GBK-encoded password as the request body. On
 * success it fills in the UserInfo it was given and returns that same instance. logout uses
 * whatever LOGOUT_URL was last set by login or by the class initializer.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoConn {
    private static final String TAG = "UserInfoConn";
    /**
     * Public and reassigned by every login call, so a value written from outside lasts only until
     * the next login.
     */
    public static String LOGIN_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=login";
    private static String LOGOUT_URL = ConnConfigure.COMMON_SERVICE_NAME
            + "?method=logout";

    /**
     * Calls each class's setMyUrl in turn. A new connection class that caches a URL must be added
     * here, or it keeps the old service name. The URLs in this class are refreshed only by login.
     */
    public static void setAllUrl() {
        AnnouncementConn.setMyUrl();
        ChangePasswordConn.setMyUrl();
        EquipmentConn.setMyUrl();
        FeedBackConn.setMyUrl();
        GoodsResourceInfoConn.setMyUrl();
        TextConn.setMyUrl();
        TruckHistoryPathConn.setMyUrl();
        TruckInfoConn.setMyUrl();
        TruckMileageConn.setMyUrl();
        VersionConn.setMyUrl();
        WeatherInfoConn.setMyUrl();
    }

    /**
     * Mutates the userInfo argument. On code 1 the result object is that same instance, now
     * holding userType and userChineseName.
     */
    public ConnResult login(UserInfo userInfo) {
        LOGIN_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=login";
        LOGOUT_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=logout";
        ConnResult r = null;
        StringBuilder url = new StringBuilder(LOGIN_URL);
        url.append('&');
        url.append("userName=");
        try {
            // A null userName leaves "userName=" empty instead of throwing. cph below is handled
            // the same way.
            if (userInfo.getUserName() != null) {
                url.append(URLEncoder.encode(userInfo.getUserName(), "GBK"));
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        url.append('&');
        url.append("cph=");
        try {
            if (userInfo.getCph() != null) {
                url.append(URLEncoder.encode(userInfo.getCph(), "GBK"));
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // This '&' separates cph from mapType, which is appended after the body is built.
        url.append('&');
        // 密码编码后放在请求体中（POST），不出现在URL里
        StringBuilder body = new StringBuilder("password=");
        try {
            // Unlike userName and cph, the password has no null check, so a null getPasswd makes
            // encode throw NullPointerException.
            body.append(URLEncoder.encode(userInfo.getPasswd(), "GBK"));
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        url.append("mapType=");
        // mapType is appended as-is, without encoding.
        url.append(userInfo.getMapType());

        // 登录来访方式
        if (Constants.visitWay != null && Constants.visitWay.length() > 0) {
            url.append('&');
            url.append("visitWay=");
            try {
                url.append(URLEncoder.encode(Constants.visitWay, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // 登录手机信息
        if (Constants.mobileInfo != null && Constants.mobileInfo.length() > 0) {
            url.append('&');
            url.append("mobileInfo=");
            try {
                url.append(URLEncoder.encode(Constants.mobileInfo, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // 密码在请求体中，URL可以整个写入日志
        Debug.i(TAG, "LoginUrl = " + url.toString());
        // This three-argument overload sends the password body along with the URL. A null reply
        // makes login return null.
        String result_str = ConnUtil.getStringFromHttp(url.toString(), "GBK", body.toString());
        if (result_str != null) {
            Debug.i(TAG, result_str);
            try {
                r = new ConnResult();
                JSONObject result = new JSONObject(result_str);
                r.setResultCode(result.getInt("result"));
                // A missing userType or userChineseName throws, which is logged, leaving the code
                // set but no result object.
                if (r.getResultCode() == 1) {
                    JSONObject userInfoJS = result
                            .getJSONObject("returnInfo");
                    userInfo.setUserType(userInfoJS.getInt("userType"));
                    userInfo.setUserChineseName(userInfoJS
                            .getString("userChineseName"));
                    r.setResultObject(userInfo);
                } else if (r.getResultCode() == 0) {
                    // 失败时，错误信息作为结果对象返回
                    r.setResultObject(result.getString("returnInfo"));
                }
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return r;
    }

    /**
     * Reuses LOGOUT_URL as last built by login, and ignores the reply.
     */
    public static void logout() {
        ConnUtil.getStringFromHttp(LOGOUT_URL, "GBK");
    }
}
