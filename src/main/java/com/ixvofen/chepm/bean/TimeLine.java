/*
 * Serializable timeline entry: ids, an avatar and nickname, a type and type detail, a long
 * timestamp, address and content strings, data and top strings, a show-all flag, and lists of like
 * ids and replies. Unlike ChePM it uses camelCase names for most fields and a List of Integer for
 * likes. The class only stores values; it checks nothing across fields.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;
import java.util.List;

public class TimeLine implements Serializable {
	/**
	 * Fixed at 1L so streams written earlier read back as long as field types stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int userId;
	private int chepmId;
	private String avatar;
	private String nickName;
	private String type;
	private String type_detail;
	/**
	 * dateAdd is a long, like ChePMReply.dateadd and unlike ChePM's String dateadd.
	 */
	private long dateAdd;
	private String address;
	private String content;
	private String data;
	private String top;
	/**
	 * An int rather than a boolean; the class only stores it and gives no meaning to particular
	 * values.
	 */
	private int isShowAll;
	/**
	 * zans is a List of Integer here, where ChePM uses a Map from Integer to String.
	 */
	private List<Integer> zans;
	/**
	 * Serializing a TimeLine also writes replys, so TimeLineReply and the list implementation must
	 * be serializable.
	 */
	private List<TimeLineReply> replys;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getChepmId() {
		return chepmId;
	}

	public void setChepmId(int chepmId) {
		this.chepmId = chepmId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType_detail() {
		return type_detail;
	}

	public void setType_detail(String type_detail) {
		this.type_detail = type_detail;
	}

	public long getDateAdd() {
		return dateAdd;
	}

	public void setDateAdd(long dateAdd) {
		this.dateAdd = dateAdd;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public int getIsShowAll() {
		return isShowAll;
	}

	public void setIsShowAll(int isShowAll) {
		this.isShowAll = isShowAll;
	}

	public List<Integer> getZans() {
		return zans;
	}

	public void setZans(List<Integer> zans) {
		this.zans = zans;
	}

	public List<TimeLineReply> getReplys() {
		return replys;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show here; setZans
	 * does the same.
	 */
	public void setReplys(List<TimeLineReply> replys) {
		this.replys = replys;
	}
}
