/*
 * Stand-in for the AMap map SDK (com.amap.api.maps.model): what a new marker is to be.
 * Written from the app's callers.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	boolean perspective;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions perspective(boolean perspective) {
		this.perspective = perspective;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
