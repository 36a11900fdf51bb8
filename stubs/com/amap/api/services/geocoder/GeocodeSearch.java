/*
 * Stand-in for the AMap search SDK (com.amap.api.services.geocoder): the app only implements its
 * listener (it starts no geocode search). Written from the app's callers.
 */
package com.amap.api.services.geocoder;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}
}
