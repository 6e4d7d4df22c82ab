// Stand-in for the Baidu place-search SDK (see stubs/baidu): what every search answer carries.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error;
}
