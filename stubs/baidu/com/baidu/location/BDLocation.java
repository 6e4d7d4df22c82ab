// Stand-in for the Baidu location SDK (see stubs/baidu): one fix of the platform's GPS.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Not known here: there is no reverse geocoding. */
	public String getCity() {
		return null;
	}

	/** The fix's accuracy in metres. */
	public float getRadius() {
		return location.getAccuracy();
	}
}
