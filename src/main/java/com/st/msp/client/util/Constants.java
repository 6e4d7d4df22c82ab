/*
 * Keeps process-wide state in static fields: the logged-in user, the session cookie, the network
 * and device descriptions, and the screen size. The init methods fill these before other code
 * reads them. Only getCommonHandler is synchronized; the other fields are read and written without
 * locking. Worker threads post UI work to the single main-looper Handler it returns.
 */
package com.st.msp.client.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.st.msp.client.bean.UserInfo;

/**
 * 全局共用的数据
 */
public class Constants {

	/**
	 * 当前登录的用户，未登录时为null
	 */
	public static UserInfo CurrentUser;

	/**
	 * 服务器返回的session cookie
	 */
	public static String Cookie;

	/**
	 * 手机上网的方式：WIFI或移动网络的APN
	 */
	public static String visitWay;

	/**
	 * 手机型号和Android版本
	 */
	public static String mobileInfo;

	/**
	 * 屏幕宽高
	 */
	public static int Screen_w;
	public static int Screen_h;

	public static final String BROADCAST_ADD_MAP_TP = "com.st.msp.client.BROADCAST_ADD_MAP_TP";
	public static final String BROADCAST_ADD_MAP_GPS = "com.st.msp.client.BROADCAST_ADD_MAP_GPS";

	private static Handler commonHandler;

	/**
	 * Handler getCommonHandler()<br>
	 * 主线程上的Handler，工作线程通过它修改界面
	 */
	public static synchronized Handler getCommonHandler() {
		// The synchronized lazy creation gives every caller the same Handler. Binding it to the
		// main looper makes posted work run on the UI thread even when the first call comes from a
		// worker thread.
		if (commonHandler == null) {
			commonHandler = new Handler(Looper.getMainLooper());
		}
		return commonHandler;
	}

	/**
	 * int getUserType(Context context)<br>
	 * 当前用户的类型，没有用户登录时为UserInfo.USER_IS_NULL
	 */
	public static int getUserType(Context context) {
		// context is not used; the answer depends only on CurrentUser.
		return CurrentUser == null ? UserInfo.USER_IS_NULL : CurrentUser.getUserType();
	}

	/**
	 * 初始化屏幕宽高
	 */
	public static void InitScreenWH(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Screen_w = dm.widthPixels;
		Screen_h = dm.heightPixels;
	}

	/**
	 * 初始化上网方式：WIFI，或移动网络的APN名称；没有网络时为null
	 */
	public static void visitWayInit(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			visitWay = null;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			visitWay = "WIFI";
		} else {
			// On mobile data the extra info carries the APN name, and it can itself be null.
			visitWay = info.getExtraInfo();
		}
	}

	/**
	 * 初始化手机信息：型号和Android版本
	 */
	public static void mobileInfoInit(Context context) {
		mobileInfo = Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}
}
