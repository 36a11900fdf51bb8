/*
 * Stand-in for the AMap search SDK (com.amap.api.services.geocoder): the address of a point, its
 * full text and the crossroads near it. Written from the app's callers.
 */
package com.amap.api.services.geocoder;

import java.util.List;

import com.amap.api.services.road.Crossroad;

public class RegeocodeAddress {

	private final String formatAddress;
	private final List<Crossroad> crossroads;

	public RegeocodeAddress(String formatAddress, List<Crossroad> crossroads) {
		this.formatAddress = formatAddress;
		this.crossroads = crossroads;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public List<Crossroad> getCrossroads() {
		return crossroads;
	}
}
