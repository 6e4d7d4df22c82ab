package com.baidu.mapapi.map;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The renderer's part, for the map tests: what a map holds, and a finger on one of its markers. */
public final class MapProbe {

	public static List<Marker> markers(MapView view) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : view.getMap().overlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}

	public static void tap(MapView view, Marker marker) {
		view.getMap().markerClickListener.onMarkerClick(marker);
	}

	/** How the marker's icon was made: its resource and the matrix it was turned with. */
	public static String icon(Marker marker) {
		return Shadows.shadowOf(marker.icon.bitmap).getDescription();
	}

	/** The latitude the location layer shows, NaN when none. */
	public static double myLatitude(MapView view) {
		return view.getMap().myLocationData == null ? Double.NaN : view.getMap().myLocationData.latitude;
	}
}
