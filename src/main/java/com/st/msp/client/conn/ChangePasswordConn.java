/*
 * Sends a password change for a licence plate (cph) to the common web service and wraps the JSON
 * reply in a ConnResult. The plate goes in the URL query, while both passwords are form-encoded
 * into a POST body. The base URL is cached statically and refreshed by setMyUrl after a server
 * switch.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 修改密码连接WEB服务
 * 
 */
public class ChangePasswordConn {

    private static final String TAG = "ChangePasswordConn";


    /** String CHANGE_PASSWORD_URL<br>修改用户密码 */
    private static String CHANGE_PASSWORD_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=changePassword";
    
    /**
     * Must be called after ConnConfigure.vipSet or normalSet so this class targets the newly
     * selected host.
     */
    public static void setMyUrl(){
        CHANGE_PASSWORD_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=changePassword";
    }
    
    /**
     * 更改用户的密码
     * 
     * @param cph
     * @param oldPassword
     * @param newpassword
     * @return
     */
    public static ConnResult changePassword(String cph, String oldPassword, String newpassword) {
        ConnResult connResult = null;
        StringBuilder url = new StringBuilder(CHANGE_PASSWORD_URL);
        url.append("&cph=");
        try {
            // If encoding failed, "&cph=" would be sent with an empty value.
            url.append(URLEncoder.encode(cph, ConnConfigure.CHARSET));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // 密码编码后放在请求体中（POST），不出现在URL里
        StringBuilder body = new StringBuilder();
        try {
            body.append("oldpsw=");
            // The body reads "oldpsw=<old>&newpsw=<new>", matching the
            // application/x-www-form-urlencoded type that ConnUtil sets for POST.
            body.append(URLEncoder.encode(oldPassword, ConnConfigure.CHARSET));

            body.append("&newpsw=");
            body.append(URLEncoder.encode(newpassword, ConnConfigure.CHARSET));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The non-null third argument makes ConnUtil switch from GET to POST.
        String result_str = ConnUtil.getStringFromHttp(url.toString(), ConnConfigure.CHARSET, body.toString());
        // 日志中不输出密码
        Debug.i(TAG, CHANGE_PASSWORD_URL);
        JSONObject result = null;
        if (result_str != null) {
            try {
                connResult = new ConnResult();
                result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                // "returnInfo" is read as a string for every result code; if it is missing, a
                // JSONException leaves the ConnResult with its code set but no message.
                connResult.setResultObject(result.getString("returnInfo"));
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return connResult;
    }
}
