/*
 * Holds two user ids, from_user_id and user_id, each 0 when unset; accessor names keep the
 * underscores.
 */
package com.ixvofen.chepm.bean;

public class FromTo {
	private int from_user_id;
	private int user_id;

	public int getFrom_user_id() {
		return from_user_id;
	}

	public void setFrom_user_id(int from_user_id) {
		this.from_user_id = from_user_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
