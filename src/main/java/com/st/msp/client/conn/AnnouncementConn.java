/*
 * Builds request URLs for the announcement methods of the common web service, fetches them through
 * ConnUtil and parses the JSON reply into a ConnResult. A reply whose "result" is 1 carries data
 * in "returnInfo", either one detailed AnnouncementContent or a list of short ones. A reply whose
 * "result" is 0 carries an error string there instead. The base URLs are cached in static fields,
 * so setMyUrl must be called again whenever ConnConfigure switches servers.
 */
package com.st.msp.client.conn;

import com.st.msp.client.bean.AnnouncementContent;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 首页连接WEB服务的消息
 * 
 */
public class AnnouncementConn {

    private static final String TAG = "AnnouncementConn";

    /** int DEAULT_QUERY_COUNT<br>默认查询数 */
    public static final int DEAULT_QUERY_COUNT = 15;

    /** String GET_LATEST_MESSAGES_URL<br>得到最新消息记录 */
    private static String GET_LATEST_MESSAGES_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getLatestMessages";

    /** String QUERY_MESSAGE_LIST_URL<br>查询通知公告表 */
    private static String QUERY_MESSAGE_LIST_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=queryMessageList";

    /**
     * String GET_MESSAGE_DETAIL_URL<br>得到通知的信息，比如标题
     */
    private static String GET_MESSAGE_DETAIL_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getMessageDetail";
    
    /**
     * Rebuilds the cached URLs from the current ConnConfigure.COMMON_SERVICE_NAME; without this
     * call, requests keep going to the host that was active when the class loaded.
     */
    public static void setMyUrl(){
    	GET_LATEST_MESSAGES_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getLatestMessages";
        QUERY_MESSAGE_LIST_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=queryMessageList";
        GET_MESSAGE_DETAIL_URL = ConnConfigure.COMMON_SERVICE_NAME + "?method=getMessageDetail";
    }

    /**
     * ConnResult getMessageDetail(int messageId)<br>
     * 返回消息的具体内容信息
     * 
     * @param messageId
     * @return
     */
    public static ConnResult getMessageDetail(int messageId) {
        ConnResult connResult = null;
        // The finished request looks like "<base>?method=getMessageDetail&messageId=42".
        StringBuilder url = new StringBuilder(GET_MESSAGE_DETAIL_URL);
        url.append('&');
        url.append("messageId=");
        url.append(messageId);

        // Returns null when the network call fails, so the method then returns null too.
        String result_str = ConnUtil.getStringFromHttp(url.toString(), ConnConfigure.CHARSET);
        AnnouncementContent announcementContent = null;
        JSONObject result = null;
        if (result_str != null) {
            Debug.i(TAG, result_str);
            try {
                connResult = new ConnResult();
                result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                // Other result codes leave the ConnResult with its code set but no result object.
                if (connResult.getResultCode() == 1) {
                    JSONObject jObject = result.getJSONObject("returnInfo");
                    announcementContent = new AnnouncementContent();
                    announcementContent.setTitle(jObject.getString("title"));
                    announcementContent.setMessageId(jObject.getInt("messageId"));
                    announcementContent.setMessageType(jObject.getString("messageType"));
                    announcementContent.setReleaseTime(jObject.getString("releaseTime"));
                    announcementContent.setContent(jObject.getString("content"));
                    // The previous and next IDs let a detail screen step through neighbouring
                    // messages.
                    announcementContent.setPreviousMessageId(jObject.getInt("previousMessageId"));
                    announcementContent.setNextMessageId(jObject.getInt("nextMessageId"));
                    connResult.setResultObject(announcementContent);
                } else if (connResult.getResultCode() == 0) {
                    connResult.setResultObject(result.getString("returnInfo"));
                }
            } catch (JSONException e) {
                Debug.w(TAG, e.getMessage(), e);
                // A reply with a missing field or the wrong type is treated as no reply at all, so
                // callers see null, the same as for a network error.
                connResult = null; // 返回内容不完整，按没有结果处理
            }
        }
        return connResult;
    }

    /**
     * ConnResult getLatestMessages()<br>
     * 得到最新的消息
     * 
     * @return
     */
    public static ConnResult getLatestMessages() {
        Debug.i(TAG, GET_LATEST_MESSAGES_URL);
        // This request adds no parameters, so the reply format is whatever the server returns for
        // its latest messages.
        return getAnnouncementList(GET_LATEST_MESSAGES_URL);
    }

    /**
     * ConnResult queryMessageList(String messageType, String keyword, int startIndex, int size)<br>
     * 查询通知的内容信息
     * 
     * @param messageType
     * @param keyword
     * @param startIndex
     * @param size
     * @return
     */
    public static ConnResult queryMessageList(String messageType, String keyword, int startIndex, int size) {
        StringBuilder url = new StringBuilder(QUERY_MESSAGE_LIST_URL);
        try {
            url.append('&');
            url.append("messageType=");
            // URLEncoder.encode throws NullPointerException on null, so messageType is required.
            url.append(URLEncoder.encode(messageType, ConnConfigure.CHARSET));
            // An empty keyword is left out entirely, e.g. type "A", no keyword, start 0, size 15
            // gives "&messageType=A&startIndex=0&size=15".
            if (keyword != null && keyword.length() > 0) {
                url.append('&');
                url.append("keyword=");
                url.append(URLEncoder.encode(keyword, ConnConfigure.CHARSET));
            }
            url.append('&');
            url.append("startIndex=");
            url.append(startIndex);

            url.append('&');
            url.append("size=");
            url.append(size);
        } catch (UnsupportedEncodingException e) {
            // If the charset were unsupported, the partly built URL would still be sent as it
            // stands.
            Debug.w(TAG, e.getMessage());
        }
        return getAnnouncementList(url.toString());
    }

    /**
     * ConnResult getAnnouncementList(String url)<br>
     * 得到消息的记录
     * 
     * @param url
     * @return
     */
    private static ConnResult getAnnouncementList(String url) {
        ConnResult connResult = null;
        String result_str = ConnUtil.getStringFromHttp(url, ConnConfigure.CHARSET);
        JSONObject result = null;
        if (result_str != null) {
            Debug.i(TAG, result_str);
            try {
                connResult = new ConnResult();
                result = new JSONObject(result_str);
                connResult.setResultCode(result.getInt("result"));
                if (connResult.getResultCode() == 1) {
                    // List entries carry only title, messageId and messageType; the full content
                    // comes from getMessageDetail.
                    JSONArray jSONArray = result.getJSONArray("returnInfo");
                    List<AnnouncementContent> announcementContentList = new ArrayList<AnnouncementContent>();
                    AnnouncementContent announcementContent = null;
                    JSONObject jObject = null;
                    for (int i = 0; i < jSONArray.length(); i++) {
                        announcementContent = new AnnouncementContent();
                        jObject = jSONArray.getJSONObject(i);
                        announcementContent.setTitle(jObject.getString("title"));
                        announcementContent.setMessageId(jObject.getInt("messageId"));
                        announcementContent.setMessageType(jObject.getString("messageType"));
                        announcementContentList.add(announcementContent);
                    }
                    connResult.setResultObject(announcementContentList);
                } else if (connResult.getResultCode() == 0) {
                    connResult.setResultObject(result.getString("returnInfo"));
                }
            } catch (JSONException e) {
                // Unlike getMessageDetail, a parse failure here still returns the ConnResult
                // object, holding whatever code was set before the error and no result object.
                Debug.w(TAG, e.getMessage(), e);
            }
        }
        return connResult;
    }
}
