// Stand-in for the Baidu place-search SDK (see stubs/baidu).
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchOption {

	String uid;

	public PoiDetailSearchOption poiUid(String uid) {
		this.uid = uid;
		return this;
	}
}
