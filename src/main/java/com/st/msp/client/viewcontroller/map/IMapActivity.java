/*
 * Contract for a map screen, so that helpers such as MapAroundView can reach its Activity and
 * MapView. It also lets them move and zoom the map, manage truck icons and popup overlays, and
 * start a search. Coordinates are passed as int pairs.
 */
package com.st.msp.client.viewcontroller.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.st.msp.client.bean.TruckInfo;

import java.util.List;

public interface IMapActivity
{
	
	Activity getActivity();
	
	void mapViewInit();

	void destroyMapView();

	void changeMapZoomToMakeAllTrucksIsInMap(int latitude, int longitude,
			List<TruckInfo> trucks);

	void animateToLastLocation();
	
	void animateTo(int lat, int lon);
	
	void setFocuseLocation(int lat, int lon);

	void updateTruckInfoView(int latitude, int longitude);

	void clearTruckOverlay();

	void dismissPopupOverlay();
	
	void dismissPopupOverlayAll(int index);

	void iconPostionInit(int lat, int lon, Drawable icon, int index);

	void addPopupWindow(View view, int y);

	MapView getMapView();

	void mapZoonOut();

	/**
	 * MapAroundView passes the tapped category label here as the search text.
	 */
	void search(String search);

	void mapZoomIn();
}
