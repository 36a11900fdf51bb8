/*
 * Stand-in for the AMap search SDK (com.amap.api.services.core): a place found by a POI search,
 * made from an Address of Android's Geocoder. Written from the app's callers.
 */
package com.amap.api.services.core;

public class PoiItem {

	private final String title;
	private final String cityName;
	private final LatLonPoint latLonPoint;

	public PoiItem(String title, String cityName, LatLonPoint latLonPoint) {
		this.title = title;
		this.cityName = cityName;
		this.latLonPoint = latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	public String getCityName() {
		return cityName;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}
}
