// Stand-in for the Baidu map SDK (see stubs/baidu): the smallest box holding the points included.
package com.baidu.mapapi.model;

public class LatLngBounds {

	/** Read by the map package (MapStatusUpdateFactory), hence public. */
	public final LatLng northeast;
	public final LatLng southwest;

	private LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double north = -90, south = 90, east = -180, west = 180;

		public Builder include(LatLng point) {
			north = Math.max(north, point.latitude);
			south = Math.min(south, point.latitude);
			east = Math.max(east, point.longitude);
			west = Math.min(west, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
