/*
 * Wraps one Integer-to-Integer map as a bean property; the map is null until setMap is called.
 */
package com.ixvofen.chepm.bean;

import java.util.Map;

public class LetterUserUnread {
	private Map<Integer, Integer> map;

	public Map<Integer, Integer> getMap() {
		return map;
	}

	public void setMap(Map<Integer, Integer> map) {
		this.map = map;
	}
}
