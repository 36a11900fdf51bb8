/*
 * Stand-in for the Baidu location SDK (com.baidu.location): a fix with its city and address, as
 * the AMap stand-in finds them (Android's LocationManager and Geocoder). Written from the app's
 * callers.
 */
package com.baidu.location;

public class BDLocation {

	private final String city;
	private final String addrStr;

	BDLocation(String city, String addrStr) {
		this.city = city;
		this.addrStr = addrStr;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
