/*
 * Carries one user's profile as plain fields: identity and display data, location as both a
 * numeric code and a name, several counters, a friend flag and a list of Car objects. There is no
 * logic; every accessor reads or writes its field directly. Unset numbers stay 0, unset strings
 * and the car list stay null, and the flag stays false. It is Serializable, so any Car list it
 * holds must also be serializable for that to succeed.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {
	/**
	 * A fixed id keeps previously serialized objects readable after compatible field changes;
	 * changing the fields incompatibly needs a new value.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String nickname;
	private String avatar;
	private int gender;
	private String birthday;
	private String intro;
	/**
	 * The numeric cityCode and the city name are independent fields; setting one does not update
	 * the other.
	 */
	private int cityCode;
	private String city;
	private String mobile;
	private int age;
	private int chepin_count;
	private int friend_count;
	private int msg_count;
	/**
	 * The getter is named isIs_friend because it is built from the field name, so any code mapping
	 * by getter name sees it under that name.
	 */
	private boolean is_friend;
	/**
	 * The list is stored and returned by reference, so changes a caller makes to it show up in
	 * this object.
	 */
	private List<Car> cars;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getCityCode() {
		return cityCode;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getChepin_count() {
		return chepin_count;
	}

	public void setChepin_count(int chepin_count) {
		this.chepin_count = chepin_count;
	}

	public int getFriend_count() {
		return friend_count;
	}

	public void setFriend_count(int friend_count) {
		this.friend_count = friend_count;
	}

	public int getMsg_count() {
		return msg_count;
	}

	public void setMsg_count(int msg_count) {
		this.msg_count = msg_count;
	}

	public boolean isIs_friend() {
		return is_friend;
	}

	public void setIs_friend(boolean is_friend) {
		this.is_friend = is_friend;
	}

	public List<Car> getCars() {
		return cars;
	}

	public void setCars(List<Car> cars) {
		this.cars = cars;
	}
}
