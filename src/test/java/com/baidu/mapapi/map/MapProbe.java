/*
 * Sits in the map package and reads the map's overlays, click listener, location data and marker
 * icon fields directly. This lets map tests count markers, fire a marker tap, and check icons,
 * line widths and the shown location.
 */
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
		// Calls the stored listener directly, with no touch event or hit test; if no listener is
		// set, this throws a NullPointerException.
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

	/** The widths of the lines on the map, in the order drawn. */
	public static String lineWidths(MapView view) {
		StringBuilder s = new StringBuilder();
		for (Overlay o : view.getMap().overlays) {
			// Other overlays add nothing and there is no separator, so lines of width 5 and then
			// 10 give "510".
			s.append(o instanceof Polyline ? ((Polyline) o).width : "");
		}
		return s.toString();
	}

	/** How many markers show the icon of that resource. */
	public static int markers(MapView view, int icon) {
		int n = 0;
		for (Marker marker : markers(view)) {
			n += marker.icon.resourceId == icon ? 1 : 0;
		}
		return n;
	}

	public static int count(MapView view) {
		return view.getMap().overlays.size();
	}
}
