/*
 * Holds a chepin_id with a point given as two doubles and an address string.
 */
package com.ixvofen.chepm.bean;

public class ChePM_TimeLine {
	private int chepin_id;
	private double lat;
	/**
	 * The second coordinate is named lot, as in LocationBean and Position.
	 */
	private double lot;
	private String addr;

	public int getChepin_id() {
		return chepin_id;
	}

	public void setChepin_id(int chepin_id) {
		this.chepin_id = chepin_id;
	}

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

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
