/*
 * Stand-in for the AMap map SDK (com.amap.api.maps.model): a marker's icon, here the hue of the default pin.
 * Written from the app's callers.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
