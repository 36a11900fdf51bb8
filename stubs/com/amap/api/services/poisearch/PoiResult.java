/*
 * Stand-in for the AMap search SDK (com.amap.api.services.poisearch): the answer to a POI search,
 * its query and one page of places; no suggested cities. Written from the app's callers.
 */
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.services.core.PoiItem;

public class PoiResult {

	private final PoiSearch.Query query;
	private final List<PoiItem> pois;

	PoiResult(PoiSearch.Query query, List<PoiItem> pois) {
		this.query = query;
		this.pois = pois;
	}

	public PoiSearch.Query getQuery() {
		return query;
	}

	public List<PoiItem> getPois() {
		return pois;
	}

	public List<String> getSearchSuggestionCitys() {
		return new ArrayList<String>();
	}
}
