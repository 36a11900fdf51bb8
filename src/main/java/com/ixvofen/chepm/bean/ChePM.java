/*
 * Serializable holder for one record with car details, a nickname and avatar, descriptive text,
 * location, status, two date strings, a like map, a reply list and a list of URI strings. It has
 * only fields and plain accessors; no method derives or checks one field from another, so the
 * counters and the collections can disagree.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ChePM implements Serializable {
	/**
	 * Fixed at 1L so streams written earlier still read back while fields stay compatible;
	 * changing a field's type makes old streams fail to read.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int user_id;
	private int brand_id;
	/**
	 * zan_cnt and reply_cnt are separate numbers; nothing here keeps them equal to the sizes of
	 * zans and replys.
	 */
	private int zan_cnt;
	private int reply_cnt;
	private int chepin_id;
	/**
	 * Accessor names keep the underscores, so getCar_no gives the bean property car_no.
	 */
	private String car_no;
	private String car_type;
	private String car_color;
	private String car_info;
	private String nickname;
	private String avatar;
	private String type;
	private String detail;
	private String address;
	private String city;
	private String status;
	private String event_date;
	/**
	 * event_date and dateadd are Strings here, while ChePMReply.dateadd is a long, so each needs
	 * its own parsing or formatting.
	 */
	private String dateadd;
	private String evidence;
	/**
	 * Java serialization of a ChePM also writes these collections, so the concrete Map and List
	 * instances and their elements must be serializable; ChePMReply implements Serializable, as do
	 * Integer and String.
	 */
	private Map<Integer, String> zans;
	private List<ChePMReply> replys;
	private List<String> uriList;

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

	public int getBrand_id() {
		return brand_id;
	}

	public void setBrand_id(int brand_id) {
		this.brand_id = brand_id;
	}

	public int getZan_cnt() {
		return zan_cnt;
	}

	public void setZan_cnt(int zan_cnt) {
		this.zan_cnt = zan_cnt;
	}

	public int getReply_cnt() {
		return reply_cnt;
	}

	public void setReply_cnt(int reply_cnt) {
		this.reply_cnt = reply_cnt;
	}

	public int getChepin_id() {
		return chepin_id;
	}

	public void setChepin_id(int chepin_id) {
		this.chepin_id = chepin_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public void setCar_no(String car_no) {
		this.car_no = car_no;
	}

	public String getCar_type() {
		return car_type;
	}

	public void setCar_type(String car_type) {
		this.car_type = car_type;
	}

	public String getCar_color() {
		return car_color;
	}

	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}

	public String getCar_info() {
		return car_info;
	}

	public void setCar_info(String car_info) {
		this.car_info = car_info;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEvent_date() {
		return event_date;
	}

	public void setEvent_date(String event_date) {
		this.event_date = event_date;
	}

	public String getDateadd() {
		return dateadd;
	}

	public void setDateadd(String dateadd) {
		this.dateadd = dateadd;
	}

	public String getEvidence() {
		return evidence;
	}

	public void setEvidence(String evidence) {
		this.evidence = evidence;
	}

	public Map<Integer, String> getZans() {
		return zans;
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes to that map show in this object;
	 * the same holds for setReplys and setUriList.
	 */
	public void setZans(Map<Integer, String> zans) {
		this.zans = zans;
	}

	public List<ChePMReply> getReplys() {
		return replys;
	}

	public void setReplys(List<ChePMReply> replys) {
		this.replys = replys;
	}

	public List<String> getUriList() {
		return uriList;
	}

	public void setUriList(List<String> uriList) {
		this.uriList = uriList;
	}
}
