/*
 * Serializable reply entry with its own id, a user id, text, a numeric timestamp, an avatar and a
 * nickname; being Serializable lets it be written inside a ChePM's reply list.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class ChePMReply implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int user_id;
	private String content;
	/**
	 * dateadd is a long here, unlike the String dateadd of ChePM.
	 */
	private long dateadd;
	private String avatar;
	private String nickname;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDateadd() {
		return dateadd;
	}

	public void setDateadd(long dateadd) {
		this.dateadd = dateadd;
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
}
