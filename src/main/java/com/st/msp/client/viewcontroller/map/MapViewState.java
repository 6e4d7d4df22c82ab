/*
 * Mutable holder for a map's zoom level (default 15), overlays, views and a popup bitmap. Both
 * lists start empty, not null.
 */
package com.st.msp.client.viewcontroller.map;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mapapi.map.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MapViewState {
	public float zoomLevel = 15.0F;
	public List<Overlay> listOverLay = new ArrayList<Overlay>();
	public List<View> views = new ArrayList<View>();
	public Bitmap popupOverlayBitmap;
}
