/*
 * Holds the service base URLs and the request charset that every connection class builds on.
 * vipSet and normalSet swap the two mutable service URLs between the VIP host and the normal host.
 * Classes that cache derived URLs must then call their own setMyUrl.
 */
package com.st.msp.client.conn;

/**
 * 
 * 连接的配置文件
 * 
 */
public class ConnConfigure {
    
    /**
     * HOST_NAME is a compile-time constant, so it is already available here even though it is
     * declared further down.
     */
    public static String COMMON_SERVICE_NAME = ConnConfigure.HOST_NAME + "/tc.mbo";

    public static String INFO_SERVICE_NAME = ConnConfigure.HOST_NAME + "/tc.mbo";

    /** String CHARSET<br>字符编码类型 */
    public static final String CHARSET = "GBK";
    
    public static final String HOST_NAME = "http://m.fleet-service.example:8080/msp";

    public static final String VIP_HOST_NAME = "http://vipm.fleet-service.example:8080/msp";
    
    /**
     * Only these two fields change; URLs already built from them elsewhere keep the old host until
     * they are rebuilt.
     */
    public static void vipSet(){
        COMMON_SERVICE_NAME = VIP_HOST_NAME + "/tc.mbo";
        INFO_SERVICE_NAME = VIP_HOST_NAME + "/tc.mbo";
    }
    
    public static void normalSet(){
        COMMON_SERVICE_NAME = HOST_NAME + "/tc.mbo";
        INFO_SERVICE_NAME = HOST_NAME + "/tc.mbo";
    }
    
    
}
