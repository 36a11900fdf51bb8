/*
 * Stand-in for the AMap map SDK (com.amap.api.maps.model): makes marker icons.
 * Written from the app's callers.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
