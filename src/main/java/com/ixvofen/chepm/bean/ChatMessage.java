/*
 * Holds one chat message: sender and receiver user ids, text, a numeric timestamp, and an avatar
 * and nickname.
 */
package com.ixvofen.chepm.bean;

public class ChatMessage {
	private int id;
	private int from_user_id;
	private int to_user_id;
	private String content;
	/**
	 * dateadd is a long here, unlike the String dateadd in ChePM.
	 */
	private long dateadd;
	private String avatar;
	private String nickname;

	/**
	 * The no-argument constructor lets tools that build beans reflectively create an empty message
	 * and fill it through the setters.
	 */
	public ChatMessage() {
	}

	/**
	 * Sets only the core message fields; avatar and nickname stay null until their setters are
	 * called.
	 */
	public ChatMessage(int id, int fromUserId, int toUserId, String content,
			long dateadd) {
		this.id = id;
		this.from_user_id = fromUserId;
		this.to_user_id = toUserId;
		this.content = content;
		this.dateadd = dateadd;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFrom_user_id() {
		return from_user_id;
	}

	public void setFrom_user_id(int from_user_id) {
		this.from_user_id = from_user_id;
	}

	public int getTo_user_id() {
		return to_user_id;
	}

	public void setTo_user_id(int to_user_id) {
		this.to_user_id = to_user_id;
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
