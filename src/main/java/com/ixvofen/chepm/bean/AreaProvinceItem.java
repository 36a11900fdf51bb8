/*
 * Holds a province's list of AreaCityItem, stored and returned as the same reference.
 */
package com.ixvofen.chepm.bean;

import java.util.List;

/**
 * 封装省份对应的城市列表
 */
public class AreaProvinceItem {
	private List<AreaCityItem> areaList;

	public List<AreaCityItem> getAreaList() {
		return areaList;
	}

	public void setAreaList(List<AreaCityItem> areaList) {
		this.areaList = areaList;
	}

}
