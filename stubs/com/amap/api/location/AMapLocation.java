/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a fix from Android's LocationManager
 * with the address that Android's Geocoder gives for it ("" where it gives none). The city code is
 * the Address's extra "citycode"; the extras hold "citycode" and "desc" (the address). Written
 * from the app's callers.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	private final String city;
	private final String cityCode;
	private final String district;
	private final String address;

	AMapLocation(Location fix, Address addr) {
		super(fix);
		city = addr == null ? "" : orEmpty(addr.getLocality() != null ? addr.getLocality() : addr.getAdminArea());
		district = addr == null ? "" : orEmpty(addr.getSubLocality());
		address = addr == null || addr.getMaxAddressLineIndex() < 0 ? "" : orEmpty(addr.getAddressLine(0));
		cityCode = addr == null || addr.getExtras() == null ? "" : orEmpty(addr.getExtras().getString("citycode"));
		Bundle extras = new Bundle();
		extras.putString("citycode", cityCode);
		extras.putString("desc", address);
		setExtras(extras);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	public AMapLocException getAMapException() {
		return new AMapLocException();
	}
}
