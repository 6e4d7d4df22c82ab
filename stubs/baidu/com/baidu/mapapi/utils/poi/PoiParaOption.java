// Stand-in for the Baidu map SDK (see stubs/baidu): which place BaiduMapPoiSearch would open.
package com.baidu.mapapi.utils.poi;

public class PoiParaOption {

	String uid;

	public PoiParaOption uid(String uid) {
		this.uid = uid;
		return this;
	}
}
