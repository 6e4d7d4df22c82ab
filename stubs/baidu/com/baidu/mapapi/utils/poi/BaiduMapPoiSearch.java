// Stand-in for the Baidu map SDK (see stubs/baidu). The real one opens the Baidu Map app's page
// of a place; that app isn't here, so both calls do nothing.
package com.baidu.mapapi.utils.poi;

import android.content.Context;

public class BaiduMapPoiSearch {

	public static void openBaiduMapPoiDetialsPage(PoiParaOption option, Context context) {
	}

	public static void finish(Context context) {
	}
}
