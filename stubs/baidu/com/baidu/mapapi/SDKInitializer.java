// Stand-in for the Baidu map SDK (see stubs/baidu): there is nothing to initialize here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
