/*
 * Plain holder for a car brand: a numeric id, a name, a logo string and a caption, each null or 0
 * until set.
 */
package com.ixvofen.chepm.bean;

public class CarBrand {
	private int id;
	private String brand_name;
	private String logo;
	private String caption;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Accessor names keep the underscore, so JavaBeans introspection names this property
	 * brand_name.
	 */
	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
