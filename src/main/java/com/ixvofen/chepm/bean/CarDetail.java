/*
 * Groups a Car with its chepin list, violation list and three summary counters, each set and read
 * through accessors that store values as given. The counters are separate from the same-named
 * fields inside Car, so the two copies can disagree, and chepin_count is not tied to the size of
 * the chepin list.
 */
package com.ixvofen.chepm.bean;

import java.util.List;

public class CarDetail {
	private  Car car;
	private int violation_total_count; // 总车违章数量
	private int violation_handled_count;// 已处理 车违章数量
	private int chepin_count; // 车凭单数量
	private List<ChePM> chepin;
	private List<Violation> violation;

	public Car getCar() {
		return car;
	}

	public void setCar(Car car) {
		this.car = car;
	}
	public int getViolation_handled_count() {
		return violation_handled_count;
	}

	public void setViolation_handled_count(int violation_handled_count) {
		this.violation_handled_count = violation_handled_count;
	}
	public int getViolation_total_count() {
		return violation_total_count;
	}

	public void setViolation_total_count(int violation_total_count) {
		this.violation_total_count = violation_total_count;
	}

	public int getChepin_count() {
		return chepin_count;
	}

	public void setChepin_count(int chepin_count) {
		this.chepin_count = chepin_count;
	}
	

	public List<ChePM> getChepin() {
		return chepin;
	}

	/**
	 * The parameter name differs from the field, but the list is stored directly as chepin, not
	 * copied.
	 */
	public void setChepin(List<ChePM> chePMList) {
		this.chepin = chePMList;
	}

	public List<Violation> getViolation() {
		return violation;
	}

	public void setViolation(List<Violation> violation) {
		this.violation = violation;
	}
	
}
