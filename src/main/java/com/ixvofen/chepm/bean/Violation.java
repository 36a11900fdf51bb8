/*
 * Holds one violation record as plain fields: a date and area kept as raw strings, an act
 * description, integer handled, money and fen values, and a latitude and longitude. No parsing or
 * checks happen here. It is Serializable with a fixed serialVersionUID.
 */
package com.ixvofen.chepm.bean;

import java.io.Serializable;

public class Violation implements Serializable {
	private static final long serialVersionUID = 1L;
	private String date;
	private String area;
	private String act;
	/**
	 * handled is an int rather than a boolean, so callers compare it to numbers.
	 */
	private int handled;
	private int money;
	private int fen;
	/**
	 * Unset coordinates stay 0.0, which is indistinguishable from a real position at 0,0.
	 */
	private double lat;
	private double lng;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public int getHandled() {
		return handled;
	}

	public void setHandled(int handled) {
		this.handled = handled;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getFen() {
		return fen;
	}

	public void setFen(int fen) {
		this.fen = fen;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
