/*
 * Groups a province name with a list of City objects; the list is stored and returned by
 * reference.
 */
package com.ixvofen.chepm.bean;

import java.util.List;

public class ViolationCity {
	private String province;
	private List<City> citys;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public List<City> getCitys() {
		return citys;
	}

	public void setCitys(List<City> citys) {
		this.citys = citys;
	}
}
