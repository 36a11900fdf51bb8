/*
 * Holds a point as two doubles, lat and lot, with a message string and an address string; the
 * coordinates read 0.0 until set.
 */
package com.ixvofen.chepm.bean;

public class Position {
	private double lat;
	private double lot;
	private String msg;
	private String addr;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLot() {
		return lot;
	}

	public void setLot(double lot) {
		this.lot = lot;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
