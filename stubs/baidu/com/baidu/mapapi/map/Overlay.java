// Stand-in for the Baidu map SDK (see stubs/baidu): something added to a BaiduMap.
package com.baidu.mapapi.map;

public abstract class Overlay {

	/** The map holding it, null once taken off. */
	BaiduMap map;
}
