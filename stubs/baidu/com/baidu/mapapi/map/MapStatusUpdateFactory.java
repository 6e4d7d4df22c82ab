// Stand-in for the Baidu map SDK (see stubs/baidu).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate newLatLng(LatLng target) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.target = target;
		return update;
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.zoom = zoom;
		return update;
	}

	/** Centres on the bounds with the largest zoom that shows them all. */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.bounds = bounds;
		return update;
	}
}
