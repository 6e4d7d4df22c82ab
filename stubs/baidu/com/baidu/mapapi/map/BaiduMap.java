// Stand-in for the Baidu map SDK (see stubs/baidu): the state of one MapView's map. It keeps the
// map status, the overlays added and the listeners; nothing is drawn.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;
	/** Size in pixels assumed by newLatLngBounds while the view has not been laid out. */
	private static final int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 800;

	private final MapView mapView;
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private OnMapStatusChangeListener statusChangeListener;
	private OnMapLoadedCallback loadedCallback;
	private InfoWindow infoWindow;
	/** The overlays on the map, in the order added. */
	final List<Overlay> overlays = new ArrayList<Overlay>();
	/** Kept for whoever hits a marker; nothing here draws markers to hit. */
	OnMarkerClickListener markerClickListener;
	boolean myLocationEnabled;
	MyLocationData myLocationData;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	/** The callback runs once the MapView has been laid out, at once if it already has. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		// The real map runs this callback when its map has finished loading; here the MapView's
		// first layout takes that role, and a callback set after it runs before this method
		// returns.
		if (mapView.isLaidOut()) {
			laidOut();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Applied at once, as nothing is animated here. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus before = status;
		LatLng target = before.target;
		float zoom = before.zoom;
		if (update.bounds != null) {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			target = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
			zoom = zoomToShow(ne, sw);
		}
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		status = new MapStatus(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(before);
			statusChangeListener.onMapStatusChange(status);
			statusChangeListener.onMapStatusChangeFinish(status);
		}
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** Puts the window's view into the MapView, in place of the window shown before. */
	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		if (window.view.getParent() != null) {
			((ViewGroup) window.view.getParent()).removeView(window.view);
		}
		mapView.addView(window.view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindow = window;
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	/** Takes every overlay off the map. */
	public void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		overlay.map = null;
	}

	/** Called by the MapView after each layout; the loaded callback runs only once. */
	void laidOut() {
		if (loadedCallback != null) {
			OnMapLoadedCallback callback = loadedCallback;
			loadedCallback = null;
			callback.onMapLoaded();
		}
	}

	/**
	 * The largest zoom at which the box fits in the view, on a web-mercator map whose world is
	 * 256 pixels wide at zoom 0 and twice as wide at each level up.
	 */
	private float zoomToShow(LatLng ne, LatLng sw) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : DEFAULT_WIDTH;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_HEIGHT;
		double xSpan = (ne.longitude - sw.longitude) / 360;
		double ySpan = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
		double zoom = Math.min(log2(width / (256 * xSpan)), log2(height / (256 * ySpan)));
		return (float) Math.min(zoom, MAX_ZOOM);
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
