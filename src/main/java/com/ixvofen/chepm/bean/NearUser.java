/*
 * Serializable holder for a user id, a numeric gender, an avatar string and a nickname.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class NearUser implements Serializable {
	/**
	 * Fixed at 1L so earlier serialized instances stay readable while the field types stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private int user_id;
	private int gender;
	private String avatar;
	private String nickname;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Lists all four fields, e.g. NearUser [user_id=7, gender=1, avatar=null, nickname=x]; null
	 * strings print as null.
	 */
	@Override
	public String toString() {
		return "NearUser [user_id=" + user_id + ", gender=" + gender + ", avatar="
				+ avatar + ", nickname=" + nickname + "]";
	}
}
