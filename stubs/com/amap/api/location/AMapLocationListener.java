/*
 * Stand-in for the AMap location SDK (com.amap.api.location): the listener a location request
 * answers through; it is also an Android LocationListener. Written from the app's callers.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
