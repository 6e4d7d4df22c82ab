// Stand-in for the Baidu location SDK (see stubs/baidu). The real one locates through Baidu's
// servers; this one hands its listeners the platform's GPS fixes (LocationManager) while started:
// the last known fix at start, then an update every scanSpan ms, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			deliver(last);
		}
		// A span of 0, the default, asks for updates as often as GPS gives them; Baidu's client
		// instead locates only once when the span is under 1000 ms.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
				gpsListener, Looper.getMainLooper());
	}

	public void stop() {
		if (started) {
			started = false;
			locationManager.removeUpdates(gpsListener);
		}
	}

	public boolean isStarted() {
		return started;
	}

	private void deliver(Location location) {
		BDLocation bdLocation = new BDLocation(location);
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
