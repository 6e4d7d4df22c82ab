// Stand-in for the Baidu map SDK (see stubs/baidu): a line on a BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {

	final int width;
	final int color;
	final int zIndex;
	/** A copy: callers reuse their list of points for the next line. */
	final List<LatLng> points;

	Polyline(PolylineOptions options) {
		width = options.width;
		color = options.color;
		zIndex = options.zIndex;
		points = new ArrayList<LatLng>(options.points);
	}
}
