/*
 * Initializes the Baidu map SDK once, when the application process starts.
 */
package com.st.msp.client.viewcontroller;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class MspApplication extends Application {

    @Override  
    public void onCreate() {
        //SDK初始化
        SDKInitializer.initialize(this);
        
    }
    
}
