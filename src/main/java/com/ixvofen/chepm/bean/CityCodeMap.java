/*
 * Wraps one String-to-String map as a bean property; it is null until setMap is called.
 */
package com.ixvofen.chepm.bean;

import java.util.Map;

public class CityCodeMap {
	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
