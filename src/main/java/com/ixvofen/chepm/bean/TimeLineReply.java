/*
 * Holds one reply as plain fields with getters and setters and no logic: an id for the reply, the
 * ids of a message and of two users, the reply text and a long add-time value. It is Serializable,
 * and the fixed serialVersionUID keeps old serialized forms readable as long as fields change
 * compatibly.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class TimeLineReply implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int msg_id;
	private int user_id;
	private int target_user_id;
	private String content;
	private long dateadd;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(int msg_id) {
		this.msg_id = msg_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getTarget_user_id() {
		return target_user_id;
	}

	public void setTarget_user_id(int target_user_id) {
		this.target_user_id = target_user_id;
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
}
