/*
 * Wraps one map from String keys to UserInfo values; the map reference is stored and returned as
 * given.
 */
package com.ixvofen.chepm.bean;

import java.util.Map;

public class UserFriend {
	private Map<String, UserInfo> data;

	public Map<String, UserInfo> getData() {
		return data;
	}

	public void setData(Map<String, UserInfo> data) {
		this.data = data;
	}
}
