/*
 * Holds one lazily created shared instance and provides static helpers for setting up a Baidu
 * MapView. The state save and restore, destroy and manager helpers have empty bodies or return
 * null or their input unchanged.
 */
package com.st.msp.client.viewcontroller.map;

import android.content.Context;

import com.baidu.mapapi.map.MapView;

public class CommonBaiduMap
{
	private static CommonBaiduMap singleTon = null;

	/**
	 * Creates the instance only on the first call, and contexts passed later are ignored.
	 * getSingleTon returns null until this has run once.
	 */
	public static CommonBaiduMap getSingleTons(Context context)
	{
		if(singleTon != null)
		{
			return singleTon;
		}
		else
		{
			singleTon = new CommonBaiduMap(context); 
			return singleTon;
		}
	}
	
	public static CommonBaiduMap getSingleTon()
	{
		return singleTon;
	}
	
	private CommonBaiduMap(Context context)
	{
	}
	
	public static String getBMapManager()
	{
		return null;
	}

	/**
	 * 初始化百度地图
	 */
	public static MapView initMapView(Context context)
	{
		MapView mapView = new MapView(context);
		// Marks the new view as clickable so it takes touch input.
		mapView.setClickable(true);
		
		return mapView;
	}
	
	public static void destroy()
	{
		
	}

	public static MapViewState saveMapViewState(MapView mapView, MapViewState mapViewState)
	{
		return mapViewState;
	}
	
	public static void restoreMapViewState(MapView mapView,MapViewState mapViewState)
	{
		
	}
}
