/*
 * Stand-in for the AMap map SDK (com.amap.api.maps): a source of "my location" for the map; the stand-in map
 * shows no location layer, so it never activates it.
 * Written from the app's callers.
 */
package com.amap.api.maps;

public interface LocationSource {

	interface OnLocationChangedListener {
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
