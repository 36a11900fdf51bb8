/*
 * Bundles a list of TimeLine items with a map from Integer keys to UserInfo; both references are
 * stored and returned as given, unchecked.
 */
package com.ixvofen.chepm.bean;

import java.util.List;
import java.util.Map;

public class UserInfoMap {
	private List<TimeLine> data;
	private Map<Integer, UserInfo> users;

	public List<TimeLine> getData() {
		return data;
	}

	public void setData(List<TimeLine> data) {
		this.data = data;
	}

	public Map<Integer, UserInfo> getUsers() {
		return users;
	}

	public void setUsers(Map<Integer, UserInfo> users) {
		this.users = users;
	}
}
