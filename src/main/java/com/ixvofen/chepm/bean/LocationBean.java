/*
 * Holds a place: latitude and a second coordinate named lot as doubles, plus address, city, city
 * code and district strings.
 */
package com.ixvofen.chepm.bean;

public class LocationBean {
	private double lat;
	private double lot;
	private String address;
	private String city;
	private String cityCode;
	private String district;

	/**
	 * Leaves both coordinates at 0.0 and every string null, so an unset location reads as the
	 * point 0,0 rather than as missing.
	 */
	public LocationBean() {
	}

	/**
	 * Parameter order is lat, lot, address, city, cityCode, district; swapping the two doubles or
	 * two of the strings still compiles, so callers must keep this order.
	 */
	public LocationBean(double lat, double lot, String address, String city,
			String cityCode, String district) {
		this.lat = lat;
		this.lot = lot;
		this.address = address;
		this.city = city;
		this.cityCode = cityCode;
		this.district = district;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLot() {
		return lot;
	}

	public void setLot(double lot) {
		this.lot = lot;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}
}
