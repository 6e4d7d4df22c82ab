/*
 * Keeps one shared Baidu LocationClient that asks for a high-accuracy, GPS-enabled fix every 2000
 * ms and stores the latest non-null result in locationGeoPoint. Callers create it once with
 * getSingleTon(Context) and then call start(). The listener then overwrites the field on each
 * callback until stop().
 */
package com.st.msp.client.viewcontroller.track;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocation {

	public LocationClient mLocationClient = null;

	/**
	 * Scan span in milliseconds handed to setScanSpan, so a new fix is requested every 2 seconds.
	 */
	public static final int REFRUSH_INTERVAL = 2000;
	public BDLocation locationGeoPoint = null;

	private static BaiduLocation singleTon;

	/**
	 * Builds the instance on the first call only; the context passed on later calls is ignored.
	 */
	public static BaiduLocation getSingleTon(Context context) {
		if (singleTon == null) {
			singleTon = new BaiduLocation(context);
		}

		return singleTon;
	}

	/**
	 * Returns null until getSingleTon(Context) has run at least once.
	 */
	public static BaiduLocation getSingleTon() {
		return singleTon;
	}

	private BaiduLocation(Context context) {
		// The application context is used so the shared client does not keep the creating activity
		// alive.
		mLocationClient = new LocationClient(context.getApplicationContext());
		mLocationClient.registerLocationListener(myBDLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(REFRUSH_INTERVAL);
		mLocationClient.setLocOption(option);
		locationGeoPoint = null;
	}

	public void start() {
		// Clears the previous fix, so readers see null until a location arrives after this start.
		locationGeoPoint = null;
		mLocationClient.start();
	}

	public void stop() {
		// Does nothing when the client was never started or is already stopped.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	private BDLocationListener myBDLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// A null callback leaves the previous fix in place.
			if (location != null) {
				locationGeoPoint = location;
				System.out.println("定位自己 : " + location.getLatitude());
				System.out.println("定位自己 : " + location.getLongitude());
				System.out.println("定位自己 : " + location.getCity());
				System.out.println("---------------------------------------------");
			}
		}

	};
}
