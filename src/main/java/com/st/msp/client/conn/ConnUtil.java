/*
 * Shared HTTP layer for the connection classes. It fetches text responses by GET, or by POST when
 * body data is given, and downloads files through a temporary file. Every request carries the
 * session cookie kept in Constants.Cookie, and each response's Set-Cookie replaces it. It also
 * interprets ConnResult codes, spotting an expired session by a marker phrase in the server's
 * error text and handing that case to LoginActivity.
 */
package com.st.msp.client.conn;

import android.content.Context;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;
import com.st.msp.client.viewcontroller.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 获取http服务器上的数据
 * 
 */
public class ConnUtil {

    private static final String TAG = "ConnUtil";

    /**
     * Marker phrase searched for as a substring of error messages to detect an expired session.
     */
    public static final String SESSION_IS_EXPIRED = "请重新登录";
    /**
     * String getStringFromHttp(String toUrl)<br>
     * 按照GBK的方式得到字符串
     * 
     * @param toUrl
     * @return
     */
    public static String getStringFromHttp(String toUrl) {
        return getStringFromHttp(toUrl, ConnConfigure.CHARSET);
    }

    /**
     * String getStringFromHttp(String toUrl, String charset)<br>
     * 按照charset的方式去读取网络上的字符串
     * 
     * @param toUrl
     * @param charset
     * @return
     */
    public static String getStringFromHttp(String toUrl, String charset) {
        return getStringFromHttp(toUrl, charset, null);
    }

    /**
     * String getStringFromHttp(String toUrl, String charset, String postData)<br>
     * 同上；postData不为null时用POST方式放在请求体中发送（如密码，不出现在URL里）
     * 
     * @param toUrl
     * @param charset
     * @param postData
     * @return
     */
    public static String getStringFromHttp(String toUrl, String charset, String postData) {
        // Any exception, including a malformed URL, a timeout or an error HTTP status that makes
        // getInputStream throw, is logged and yields null.
        String result = null;
        InputStream is = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL(toUrl);
            http = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set here; no read timeout is configured.
            http.setConnectTimeout(3000); // 设置连接超时为3秒
            // Sends the shared session cookie from the last response so the server can identify
            // the logged-in session.
            if(Constants.Cookie != null)
            {
            	http.setRequestProperty("Cookie",Constants.Cookie);
            }
            if (postData != null) {
                // setDoOutput must come before getOutputStream, and writing the body opens the
                // connection, so the later connect call has nothing left to do.
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.getOutputStream().write(postData.getBytes(charset));
            }
            http.connect();
            is = http.getInputStream();
            // Stores the newest Set-Cookie for all later requests; a response without one keeps
            // the previous cookie.
            String currentResponseCookie = http.getHeaderField("Set-Cookie");
            if (currentResponseCookie != null) {
            	Constants.Cookie=currentResponseCookie;  
			}
            byte[] data = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(data)) != -1) {
                baos.write(data, 0, len);
            }
            is.close();
            // Decodes the collected bytes with the caller's charset; a wrong charset garbles the
            // text but does not fail.
            result = baos.toString(charset);
        } catch (Exception e) {
            Debug.w(TAG, e.getMessage());
        } finally {
            // The stream may already have been closed above; closing it again here covers the
            // paths where an exception skipped that close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (http != null) {
                http.disconnect();
            }
        }
        return result;
    }

    /**
     * File getAFileFromHttp(String fileurl, String toFile, boolean reload)<br>
     * 下载一个文件
     * 
     * @param fileurl
     * @param toFile
     * @param reload
     *            是否要重新从网上下载这个文件，false表示如果文件已经存在，那么就直接返回该文件
     * @return
     */
    public static File getAFileFromHttp(String fileurl, String toFile, boolean reload) {
        File file_old = new File(toFile);
        // With reload false and the target file already present, the network is never touched.
        if (!reload) {
            if (file_old.exists()) {
                return file_old;
            }
        }
        InputStream is = null;
        RandomAccessFile randfile = null;
        File file = null;
        File result = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL(fileurl);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(3000); // 设置连接超时为3秒

            // Downloads into "<toFile>temp" and replaces the target only after a full read, so a
            // failed download never overwrites a good copy.
            file = new File(toFile + "temp");
            // A path with no parent directory makes getParentFile return null, which is caught
            // below like any other failure.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            is = http.getInputStream();
            randfile = new RandomAccessFile(file, "rw");
            randfile.seek(0);
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = is.read(data)) != -1) {
                randfile.write(data, 0, len);
            }
            randfile.close();
            is.close();
            if (file_old.exists()) {
                file_old.delete();
            }
            file.renameTo(file_old);
            result = file_old;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, an existing earlier copy is returned; with no earlier copy the result is
            // null.
            if (file_old.exists()) {
                result = file_old;
            }
        } finally {
            try {
                if (randfile != null) {
                    randfile.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (http != null) {
                http.disconnect();
            }
        }
        return result;
    }
    
    /**
     * boolean checkSessionIsExpired(ConnResult connResult)<br>
     * 判断当前的session是否过期
     * @param connResult
     * @return true,暂时是过期的
     */
    public static boolean checkSessionIsExpired(ConnResult connResult){
        // Returns true only for result code 0 with a non-null message containing the marker
        // phrase; connResult itself must not be null.
        if(connResult.getResultCode() == 0){
            if(connResult.getResultObject() != null){
                String errorStr = connResult.getResultObject().toString();
                if(errorStr.indexOf(SESSION_IS_EXPIRED) != -1){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 处理连接的结果
     */
    public static boolean dealConnResult(Context context, Runnable successRunnable, ConnResult connResult, StringBuilder message) {
        // Returns true and runs successRunnable on the calling thread for codes 1 and 2. A null
        // result puts the net_error text in message and returns false. Code 0 puts the server text
        // in message and returns false, and any other code leaves message unchanged.
        boolean result = false;
        if (connResult == null) {
            message.delete(0, message.length());
            message.append(context.getString(R.string.net_error));
        } else {
            switch (connResult.getResultCode()) {
                case 2:
                    result = true;
                    successRunnable.run();
                    break;
                case 1:
                    result = true;
                    successRunnable.run();
                    break;
                case 0:
                    message.delete(0, message.length());
                    if (connResult.getResultObject() != null) {
                        final String resultInfo = connResult.getResultObject().toString();
                        message.append(resultInfo);
                        // A session-expired message hands control to
                        // LoginActivity.dealSessionIsTimeout, after message has already been
                        // filled in.
                        if(resultInfo.indexOf(ConnUtil.SESSION_IS_EXPIRED) != -1){
                            LoginActivity.dealSessionIsTimeout(context);
                        }
                    }
                    break;
            }
        }
        return result;
    }
}
