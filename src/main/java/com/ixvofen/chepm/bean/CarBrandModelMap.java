/*
 * Wraps one map from an integer key to a list of CarBrandModel, stored and returned as the same
 * reference without copying.
 */
package com.ixvofen.chepm.bean;

import java.util.List;
import java.util.Map;

public class CarBrandModelMap {
 private Map<Integer, List<CarBrandModel>> models;

public Map<Integer, List<CarBrandModel>> getModels() {
	return models;
}

public void setModels(Map<Integer, List<CarBrandModel>> models) {
	this.models = models;
}
 
}
