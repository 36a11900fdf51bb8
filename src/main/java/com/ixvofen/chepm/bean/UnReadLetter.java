/*
 * Wraps one map from Integer to Integer; the setter stores the given reference and the getter
 * returns it uncopied.
 */
package com.ixvofen.chepm.bean;

import java.util.Map;

public class UnReadLetter {
	private Map<Integer, Integer> data;

	public Map<Integer, Integer> getData() {
		return data;
	}

	public void setData(Map<Integer, Integer> data) {
		this.data = data;
	}
}
