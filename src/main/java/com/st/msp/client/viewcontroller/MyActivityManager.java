/*
 * Keeps one process-wide list of activities registered through addActivity. finishAll asks each
 * one to finish and then empties the list. Only getSingleTon is synchronized; the list itself has
 * no locking, and an activity added twice is finished twice.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录登记过的Activity，退出程序或重新登录时一起关闭
 */
public class MyActivityManager {

	private static MyActivityManager singleTon;

	private List<Activity> activityList = new ArrayList<Activity>();

	public static synchronized MyActivityManager getSingleTon() {
		if (singleTon == null) {
			singleTon = new MyActivityManager();
		}
		return singleTon;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有登记过的Activity并清空记录
	 */
	public void finishAll() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
