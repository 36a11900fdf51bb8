/*
 * Holds one invitation between two users as plain fields: its id, the requesting and target user
 * ids, a status and message, and the nickname, gender and avatar of a user. No logic is present;
 * unset strings stay null and unset numbers stay 0. It is Serializable with a fixed
 * serialVersionUID.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class UserInviteInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int request_user_id;
	private int target_user_id;
	/**
	 * Status is free text; nothing in this class limits which values it may take.
	 */
	private String status;
	private String message;
	/**
	 * These three profile fields are copies carried with the invitation and are not linked to any
	 * UserInfo object.
	 */
	private String nickname;
	private int gender;
	private String avatar;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRequest_user_id() {
		return request_user_id;
	}

	public void setRequest_user_id(int request_user_id) {
		this.request_user_id = request_user_id;
	}

	public int getTarget_user_id() {
		return target_user_id;
	}

	public void setTarget_user_id(int target_user_id) {
		this.target_user_id = target_user_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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
}
