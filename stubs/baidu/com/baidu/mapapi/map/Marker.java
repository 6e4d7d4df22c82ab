// Stand-in for the Baidu map SDK (see stubs/baidu): a marker on a BaiduMap.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	final LatLng position;
	final BitmapDescriptor icon;
	final int zIndex;
	final Bundle extraInfo;
	final boolean draggable;

	Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		zIndex = options.zIndex;
		extraInfo = options.extraInfo;
		draggable = options.draggable;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Takes the marker off its map. */
	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
		}
	}
}
