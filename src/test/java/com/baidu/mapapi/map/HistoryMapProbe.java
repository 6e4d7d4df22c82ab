package com.baidu.mapapi.map;

/** Test side: reads the overlays the map stand-in keeps. */
public final class HistoryMapProbe {

	/** The widths of the lines on the map, in the order drawn. */
	public static String lineWidths(MapView view) {
		StringBuilder s = new StringBuilder();
		for (Overlay o : view.getMap().overlays) {
			s.append(o instanceof Polyline ? ((Polyline) o).width : "");
		}
		return s.toString();
	}

	public static int markers(MapView view, int icon) {
		int n = 0;
		for (Overlay o : view.getMap().overlays) {
			n += o instanceof Marker && ((Marker) o).icon.resourceId == icon ? 1 : 0;
		}
		return n;
	}

	public static int count(MapView view) {
		return view.getMap().overlays.size();
	}
}
