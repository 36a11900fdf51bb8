/*
 * Stand-in for the AMap map SDK (com.amap.api.maps): the map's UI switches, only kept.
 * Written from the app's callers.
 */
package com.amap.api.maps;

public class UiSettings {

	private boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
