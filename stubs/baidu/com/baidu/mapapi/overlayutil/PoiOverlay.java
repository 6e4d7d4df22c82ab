// Stand-in for the Baidu map SDK's overlay helper (see stubs/baidu), written from its callers: one
// marker per POI of a search result.
package com.baidu.mapapi.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager {

	private PoiResult poiResult;
	private List<OverlayOptions> options = new ArrayList<OverlayOptions>();

	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	/** Each POI's marker carries "index", its position in getAllPoi(). */
	public void setData(PoiResult poiResult) {
		this.poiResult = poiResult;
		options = new ArrayList<OverlayOptions>();
		List<PoiInfo> pois = poiResult.getAllPoi();
		for (int i = 0; i < pois.size(); i++) {
			Bundle extra = new Bundle();
			extra.putInt("index", i);
			// Baidu's helper caps markers at ten, skips POIs without a location and sets numbered
			// icons; here every POI gets a marker with no icon.
			options.add(new MarkerOptions().position(pois.get(i).location).zIndex(10).extraInfo(extra));
		}
	}

	public PoiResult getPoiResult() {
		return poiResult;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return options;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle extra = marker.getExtraInfo();
		if (extra == null || !extra.containsKey("index")) {
			return false;
		}
		return onPoiClick(extra.getInt("index"));
	}

	/** Called with the index of the POI whose marker was hit; subclasses act on it. */
	public boolean onPoiClick(int index) {
		return false;
	}
}
