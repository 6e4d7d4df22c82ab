// Stand-in for the Baidu map SDK (see stubs/baidu): a view shown over the map. The MapView shows it
// centred; position and yOffset are not used, as nothing is drawn at map positions here.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	final View view;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
	}
}
