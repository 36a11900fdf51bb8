/*
 * Holds one city entry: code, name, a sort-letter string, and latitude and longitude kept as text.
 */
package com.ixvofen.chepm.bean;

public class AreaCityItem {
	private String city_code;
	private String city_name;
	private String sortLetters;
	/**
	 * lat and lng are Strings, unlike the double coordinates in LocationBean, so callers must
	 * parse them before any arithmetic.
	 */
	private String lat;
	private String lng;

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
