// Stand-in for the Baidu place-search SDK (see stubs/baidu).
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
	distance_from_near_to_far
}
