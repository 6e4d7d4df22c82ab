// Stand-in for the Baidu map SDK (see stubs/baidu): a change of the map status, applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	/** Each is left null (NaN for zoom) when the update does not set it. */
	LatLng target;
	float zoom = Float.NaN;
	LatLngBounds bounds;

	MapStatusUpdate() {
	}
}
