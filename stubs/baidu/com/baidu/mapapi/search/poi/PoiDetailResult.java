// Stand-in for the Baidu place-search SDK (see stubs/baidu): the details of one place. The data
// file holds no ratings, counts, prices, hours, tags or pages, so those answer 0 or null.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	private final PoiInfo poi;
	private final String kind;

	/** poi null: not found. */
	PoiDetailResult(PoiInfo poi, String kind) {
		this.error = poi == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
		this.poi = poi;
		this.kind = kind;
	}

	public String getUid() {
		return poi == null ? null : poi.uid;
	}

	public String getName() {
		return poi == null ? null : poi.name;
	}

	public String getAddress() {
		return poi == null ? null : poi.address;
	}

	public String getTelephone() {
		return poi == null ? null : poi.phoneNum;
	}

	public String getType() {
		return kind;
	}

	public int getCheckinNum() {
		return 0;
	}

	public int getCommentNum() {
		return 0;
	}

	public String getDetailUrl() {
		return null;
	}

	public double getEnvironmentRating() {
		return 0;
	}

	public double getFacilityRating() {
		return 0;
	}

	public int getFavoriteNum() {
		return 0;
	}

	public int getGrouponNum() {
		return 0;
	}

	public double getHygieneRating() {
		return 0;
	}

	public int getImageNum() {
		return 0;
	}

	public double getOverallRating() {
		return 0;
	}

	public double getPrice() {
		return 0;
	}

	public double getServiceRating() {
		return 0;
	}

	public String getShopHours() {
		return null;
	}

	public String getTag() {
		return null;
	}

	public double getTasteRating() {
		return 0;
	}

	public double getTechnologyRating() {
		return 0;
	}
}
