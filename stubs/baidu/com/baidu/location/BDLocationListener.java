// Stand-in for the Baidu location SDK (see stubs/baidu).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
