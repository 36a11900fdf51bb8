/*
 * Holds one car record: IDs, plate and registration strings, brand and model codes with their
 * names, and a set of counters. Every field has a getter and setter that store the value as given,
 * with no checks or derived values. It implements Serializable with a fixed serialVersionUID, so
 * instances can be written with Java serialization. toString prints most fields but leaves out
 * brand_name, model_name and the two unread counters.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class Car implements Serializable {
	/**
	 * Fixed at 1, so compatible field changes do not break reading serialized instances; changing
	 * it makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Kept apart from id below; both are plain ints with no range checks and default to 0.
	 */
	private int user_id;
	private int id;
	private String car_no;
	/**
	 * Stored separately from car_no; neither setter derives one from the other.
	 */
	private String sign_car_no;
	/**
	 * car_code and engine_code are free strings, unchecked for length or format.
	 */
	private String car_code;
	private String engine_code;
	/**
	 * signup_date and dateadd stay strings, so no date parsing or validation happens here.
	 */
	private String signup_date;
	/**
	 * car_model and car_brand are independent of model_id and brand_id; setting one pair leaves
	 * the other unchanged.
	 */
	private int car_model;
	private int car_brand;
	private int brand_id;
	private int model_id;
	/**
	 * A free string; no set of allowed values is checked.
	 */
	private String status;
	private String dateadd;
	/**
	 * vcnt and pcnt are stored and printed but never derived from the other counters.
	 */
	private int vcnt;
	private int pcnt;
	private String nickname;
	private String brand_name;
	private String model_name;
	private String region;
	private int chepin_unread_count;   //未读车凭单数量
	private int violation_unread_count;//未读车违章数量
	/**
	 * Nothing enforces a relation with violation_handled_count; handled can exceed total if set
	 * that way.
	 */
	private int violation_total_count; //总车违章数量
	private int violation_handled_count;// 已处理 车违章数
	private int chepin_count; //车凭单数量
	private int violation_count; // 车主违章数量
	private int follower_count; // 跟随人数
	
	public int getChepin_unread_count() {
		return chepin_unread_count;
	}
	public void setChepin_unread_count(int chepin_unread_count) {
		this.chepin_unread_count = chepin_unread_count;
	}
	public int getViolation_unread_count() {
		return violation_unread_count;
	}
	public void setViolation_unread_count(int violation_unread_count) {
		this.violation_unread_count = violation_unread_count;
	}
	public String getBrand_name() {
		return brand_name;
	}
	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}
	public String getModel_name() {
		return model_name;
	}
	public void setModel_name(String model_name) {
		this.model_name = model_name;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public int getViolation_count() {
		return violation_count;
	}
	public void setViolation_count(int violation_count) {
		this.violation_count = violation_count;
	}
	public int getFollower_count() {
		return follower_count;
	}
	public void setFollower_count(int follower_count) {
		this.follower_count = follower_count;
	}
	public int getBrand_id() {
		return brand_id;
	}
	public void setBrand_id(int brand_id) {
		this.brand_id = brand_id;
	}
	public int getModel_id() {
		return model_id;
	}
	public void setModel_id(int model_id) {
		this.model_id = model_id;
	}
	public int getCar_brand() {
		return car_brand;
	}
	public void setCar_brand(int car_brand) {
		this.car_brand = car_brand;
	}
	public String getSign_car_no() {
		return sign_car_no;
	}
	public void setSign_car_no(String sign_car_no) {
		this.sign_car_no = sign_car_no;
	}
	public String getCar_code() {
		return car_code;
	}
	public void setCar_code(String car_code) {
		this.car_code = car_code;
	}
	public String getEngine_code() {
		return engine_code;
	}
	public void setEngine_code(String engine_code) {
		this.engine_code = engine_code;
	}
	public String getSignup_date() {
		return signup_date;
	}
	public void setSignup_date(String signup_date) {
		this.signup_date = signup_date;
	}
	public int getCar_model() {
		return car_model;
	}
	public void setCar_model(int car_model) {
		this.car_model = car_model;
	}
	public int getUser_id() {
		return user_id;
	}
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCar_no() {
		return car_no;
	}
	public void setCar_no(String car_no) {
		this.car_no = car_no;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDateadd() {
		return dateadd;
	}
	public void setDateadd(String dateadd) {
		this.dateadd = dateadd;
	}
	public int getVcnt() {
		return vcnt;
	}
	public void setVcnt(int vcnt) {
		this.vcnt = vcnt;
	}
	public int getPcnt() {
		return pcnt;
	}
	public void setPcnt(int pcnt) {
		this.pcnt = pcnt;
	}
	
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public int getViolation_total_count() {
		return violation_total_count;
	}
	public void setViolation_total_count(int violation_total_count) {
		this.violation_total_count = violation_total_count;
	}
	public int getViolation_handled_count() {
		return violation_handled_count;
	}
	public void setViolation_handled_count(int violation_handled_count) {
		this.violation_handled_count = violation_handled_count;
	}
	
	public int getChepin_count() {
		return chepin_count;
	}
	public void setChepin_count(int chepin_count) {
		this.chepin_count = chepin_count;
	}
	/**
	 * Null strings print as "null"; all numeric fields print as their decimal values.
	 */
	@Override
	public String toString() {
		return "Car [user_id=" + user_id + ", id=" + id + ", car_no="
				+ car_no + ", sign_car_no=" + sign_car_no + ", car_code="
				+ car_code + ", engine_code=" + engine_code + ", signup_date="
				+ signup_date + ", car_model=" + car_model + ", car_brand="
				+ car_brand + ", brand_id=" + brand_id + ", model_id="
				+ model_id + ", status=" + status + ", dateadd=" + dateadd
				+ ", nickname=" + nickname + ", violation_total_count="
				+ violation_total_count + ", violation_handled_count="
				+ violation_handled_count + ", chepin_count=" + chepin_count
				+ ", violation_count=" + violation_count + ", vcnt=" + vcnt
				+ ", pcnt=" + pcnt + ", follower_count=" + follower_count
				+ ", region=" + region + "]";
	}
	
	

	
}
