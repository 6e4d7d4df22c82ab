/*
 * Arguments are still evaluated in release builds; only the Log call is skipped there. tag is
 * passed to Log unchanged, and the optional Throwable adds a stack trace.
 */
package com.st.msp.client.util;

import android.util.Log;

import com.st.msp.client.BuildConfig;

/**
 * 调试日志，只在BuildConfig.DEBUG时输出。msg可以为null（如e.getMessage()），按"null"输出
 */
public class Debug {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, String.valueOf(msg), tr);
		}
	}
}
