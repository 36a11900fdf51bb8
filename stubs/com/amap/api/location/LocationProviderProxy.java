/*
 * Stand-in for the AMap location SDK (com.amap.api.location): the name of AMap's network
 * positioning, the same as "lbs". Written from the app's callers.
 */
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
