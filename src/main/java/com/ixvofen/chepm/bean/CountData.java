/*
 * Serializable set of unread counters: scalar totals for several sections, and maps that break
 * some of them down by integer id or by string key. The class only stores values: it computes no
 * total and keeps no total in step with its maps, so letter_unread_count need not equal the sum of
 * letter_user_unread.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;
import java.util.Map;

public class CountData implements Serializable {
	/**
	 * Fixed at 1L so previously written streams stay readable while field types stay the same.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * An int counter that was never set reads as 0, while a map that was never set reads as null,
	 * so callers must check a map before looking up a key.
	 */
	private int timeline_unread_count;
	private int public_unread_count;
	private int my_reply_unread;
	private int my_favor_unread;
	private int my_follow_unread;
	private int letter_unread_count;
	private int my_friend_unread;
	private int setting_unread_count;
	private int violation_unread_count;
	/**
	 * Maps integer ids to unread counts. get on an absent key returns null, which throws a
	 * NullPointerException if unboxed straight into an int.
	 */
	private Map<Integer, Integer> letter_user_unread;
	private Map<Integer, Integer> chepin_unread_reply;
	private Map<Integer, Integer> my_favor_unread_list;
	/**
	 * These two maps use String keys instead of integer ids.
	 */
	private Map<String, Integer> chepin_carno_unread;
	private Map<String, Integer> violation_car_unread;

	public int getTimeline_unread_count() {
		return timeline_unread_count;
	}

	public void setTimeline_unread_count(int timeline_unread_count) {
		this.timeline_unread_count = timeline_unread_count;
	}

	public int getPublic_unread_count() {
		return public_unread_count;
	}

	public void setPublic_unread_count(int public_unread_count) {
		this.public_unread_count = public_unread_count;
	}

	public int getMy_reply_unread() {
		return my_reply_unread;
	}

	public void setMy_reply_unread(int my_reply_unread) {
		this.my_reply_unread = my_reply_unread;
	}

	public int getMy_favor_unread() {
		return my_favor_unread;
	}

	public void setMy_favor_unread(int my_favor_unread) {
		this.my_favor_unread = my_favor_unread;
	}

	public int getMy_follow_unread() {
		return my_follow_unread;
	}

	public void setMy_follow_unread(int my_follow_unread) {
		this.my_follow_unread = my_follow_unread;
	}

	public int getLetter_unread_count() {
		return letter_unread_count;
	}

	public void setLetter_unread_count(int letter_unread_count) {
		this.letter_unread_count = letter_unread_count;
	}

	public int getMy_friend_unread() {
		return my_friend_unread;
	}

	public void setMy_friend_unread(int my_friend_unread) {
		this.my_friend_unread = my_friend_unread;
	}

	public int getSetting_unread_count() {
		return setting_unread_count;
	}

	public void setSetting_unread_count(int setting_unread_count) {
		this.setting_unread_count = setting_unread_count;
	}

	public int getViolation_unread_count() {
		return violation_unread_count;
	}

	public void setViolation_unread_count(int violation_unread_count) {
		this.violation_unread_count = violation_unread_count;
	}

	public Map<Integer, Integer> getLetter_user_unread() {
		return letter_user_unread;
	}

	/**
	 * Keeps the caller's map itself; the other map setters do the same, so later changes to those
	 * maps show here.
	 */
	public void setLetter_user_unread(Map<Integer, Integer> letter_user_unread) {
		this.letter_user_unread = letter_user_unread;
	}

	public Map<Integer, Integer> getChepin_unread_reply() {
		return chepin_unread_reply;
	}

	public void setChepin_unread_reply(Map<Integer, Integer> chepin_unread_reply) {
		this.chepin_unread_reply = chepin_unread_reply;
	}

	public Map<Integer, Integer> getMy_favor_unread_list() {
		return my_favor_unread_list;
	}

	public void setMy_favor_unread_list(Map<Integer, Integer> my_favor_unread_list) {
		this.my_favor_unread_list = my_favor_unread_list;
	}

	public Map<String, Integer> getChepin_carno_unread() {
		return chepin_carno_unread;
	}

	public void setChepin_carno_unread(Map<String, Integer> chepin_carno_unread) {
		this.chepin_carno_unread = chepin_carno_unread;
	}

	public Map<String, Integer> getViolation_car_unread() {
		return violation_car_unread;
	}

	public void setViolation_car_unread(Map<String, Integer> violation_car_unread) {
		this.violation_car_unread = violation_car_unread;
	}
}
