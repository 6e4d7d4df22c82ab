/*
 * Asks the service for the latest app version and returns it as an UpdataInfo inside a ConnResult.
 * On code 1, the reply's "returnInfo" object must hold the four keys named by the constants below.
 * On code 0, the message string is kept instead. setMyUrl rebuilds the URL after the service name
 * changes.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.UpdataInfo;
import com.st.msp.client.util.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionConn {
	private static final String TAG = "VersionConn";

	private static final String VERSION_CODE = "versionCode";
	private static final String VERSION_NAME = "versionName";
	private static final String DOWNLOADURL = "downloadUrl";
	private static final String DESCRIPTION = "description";

	private static String VERSION_CHECK_URL = ConnConfigure.COMMON_SERVICE_NAME
			+ "?method=checkVersion";

	public static void setMyUrl() {
		VERSION_CHECK_URL = ConnConfigure.COMMON_SERVICE_NAME
				+ "?method=checkVersion";
	}

	/**
	 * Returns null when no text comes back. If any key is missing, the JSONException is logged and
	 * the ConnResult is returned with its code set and no object.
	 */
	public ConnResult getUpdataInfo() {
		ConnResult r = null;
		String result_str = ConnUtil.getStringFromHttp(VERSION_CHECK_URL, "GBK");
		if (result_str != null) {
			try {
				r = new ConnResult();
				JSONObject result = new JSONObject(result_str);
				r.setResultCode(result.getInt("result"));
				if (r.getResultCode() == 1) {
					UpdataInfo updataInfo = new UpdataInfo();
					JSONObject tempUpdataInfoJS = result
							.getJSONObject("returnInfo");
					updataInfo.setVersionName(tempUpdataInfoJS
							.getString(VERSION_NAME));
					updataInfo.setVersionCode(tempUpdataInfoJS
							.getInt(VERSION_CODE));
					updataInfo.setUrl(tempUpdataInfoJS.getString(DOWNLOADURL));
					updataInfo.setDescription(tempUpdataInfoJS
							.getString(DESCRIPTION));
					r.setResultObject(updataInfo);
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

}
