// Stand-in for the Baidu place-search SDK (see stubs/baidu). The real one asks Baidu's servers;
// this one searches the places in pois.txt next to it (tab-separated: uid, name, address, phone,
// kind, latitude, longitude; lines starting with # are comments). Answers come on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The places whose name or kind holds the keyword, within the radius (metres) of the
	 * location, nearest first, one page of pageCapacity.
	 */
	public void searchNearby(PoiNearbySearchOption option) {
		// The file is read and filtered on the calling thread, and only the listener call is
		// posted; Baidu's search asks its servers and answers later.
		final List<Place> found = new ArrayList<Place>();
		for (Place place : readPlaces()) {
			if (place.info.name.contains(option.keyword) || place.kind.contains(option.keyword)) {
				place.distance = DistanceUtil.getDistance(option.location, place.info.location);
				if (place.distance <= option.radius) {
					found.add(place);
				}
			}
		}
		Collections.sort(found, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(a.distance, b.distance);
			}
		});
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		int from = option.pageNum * option.pageCapacity;
		for (int i = from; i < found.size() && i < from + option.pageCapacity; i++) {
			page.add(found.get(i).info);
		}
		final PoiResult result = new PoiResult(page.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
				: SearchResult.ERRORNO.NO_ERROR, page);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	/** The place with that uid, or RESULT_NOT_FOUND. */
	public void searchPoiDetail(PoiDetailSearchOption option) {
		Place match = null;
		for (Place place : readPlaces()) {
			if (place.info.uid.equals(option.uid)) {
				match = place;
			}
		}
		final PoiDetailResult result = match == null ? new PoiDetailResult(null, null)
				: new PoiDetailResult(match.info, match.kind);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiDetailResult(result);
				}
			}
		});
	}

	/** Answers not yet delivered are dropped. */
	public void destroy() {
		listener = null;
	}

	private static class Place {
		PoiInfo info = new PoiInfo();
		String kind;
		double distance;
	}

	private static List<Place> readPlaces() {
		List<Place> places = new ArrayList<Place>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				PoiSearch.class.getResourceAsStream("pois.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\t", -1);
				Place place = new Place();
				place.info.uid = fields[0];
				place.info.name = fields[1];
				place.info.address = fields[2];
				place.info.phoneNum = fields[3];
				place.kind = fields[4];
				place.info.location = new LatLng(Double.parseDouble(fields[5]), Double.parseDouble(fields[6]));
				places.add(place);
			}
		} catch (IOException e) {
			throw new IllegalStateException("pois.txt unreadable", e);
		}
		return places;
	}
}
