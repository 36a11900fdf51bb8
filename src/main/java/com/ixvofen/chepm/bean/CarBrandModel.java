/*
 * Plain holder for one car model: its own id, a brand_id number, a model name and a factory
 * string.
 */
package com.ixvofen.chepm.bean;

public class CarBrandModel {
	private int id;
	private int brand_id;
	private String model_name;
	private String factory;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Accessors keep the underscores, so bean tools see brand_id and model_name as the property
	 * names.
	 */
	public int getBrand_id() {
		return brand_id;
	}

	public void setBrand_id(int brand_id) {
		this.brand_id = brand_id;
	}

	public String getModel_name() {
		return model_name;
	}

	public void setModel_name(String model_name) {
		this.model_name = model_name;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}
}
