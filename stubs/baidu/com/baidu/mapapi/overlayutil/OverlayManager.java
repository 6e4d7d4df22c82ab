// Stand-in for the Baidu map SDK's overlay helper (see stubs/baidu), written from its callers: a
// group of overlays put on and taken off a BaiduMap together.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap baiduMap;
	/** The overlays this manager has put on the map, by the options they came from. */
	private final Map<OverlayOptions, Overlay> shown = new LinkedHashMap<OverlayOptions, Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	/** The overlays to show; the list may grow between calls of addToMap. */
	public abstract List<OverlayOptions> getOverlayOptions();

	/** Adds each of getOverlayOptions() that this manager has not put on the map yet. */
	public void addToMap() {
		// Baidu's helper takes its overlays off and re-adds the whole list; here shown ones stay,
		// and only options not yet in shown are added, matched by equals, which the options
		// classes here leave as identity.
		for (OverlayOptions options : getOverlayOptions()) {
			if (!shown.containsKey(options)) {
				shown.put(options, baiduMap.addOverlay(options));
			}
		}
	}

	/** Takes off what addToMap put on. Only markers come through managers here. */
	public void removeFromMap() {
		for (Overlay overlay : shown.values()) {
			if (overlay instanceof Marker) {
				((Marker) overlay).remove();
			}
		}
		shown.clear();
	}

	/** Fits the map to the markers this manager has on it. */
	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean any = false;
		for (Overlay overlay : shown.values()) {
			if (overlay instanceof Marker) {
				builder.include(((Marker) overlay).getPosition());
				any = true;
			}
		}
		if (any) {
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
	}

	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}
}
