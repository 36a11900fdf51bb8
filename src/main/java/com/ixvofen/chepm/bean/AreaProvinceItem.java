package com.ixvofen.chepm.bean;

import java.util.List;

/**
 * 封装省份对应的城市列表
 */
public class AreaProvinceItem {
	/**
	 * Null until setAreaList is called. The setter keeps the caller's list reference.
	 */
	private List<AreaCityItem> areaList;

	public List<AreaCityItem> getAreaList() {
		return areaList;
	}

	public void setAreaList(List<AreaCityItem> areaList) {
		this.areaList = areaList;
	}

}
