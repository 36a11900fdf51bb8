/*
 * Wraps one map from String keys to UserInviteInfo, storing and returning the reference unchanged.
 */
package com.ixvofen.chepm.bean;

import java.util.Map;

public class UserInviteInfoMap {
	private Map<String, UserInviteInfo> data;

	public Map<String, UserInviteInfo> getData() {
		return data;
	}

	public void setData(Map<String, UserInviteInfo> data) {
		this.data = data;
	}
}
