/*
 * Holds one set of car-life values: weather code, text and temperature, index strings for air, car
 * washing and driving restrictions, a traffic background name and size, action strings, and four
 * show flags. Each field has a plain getter and setter with no checks. The four booleans default
 * to false, so each show flag reads false until its setter is called. toString prints only part of
 * the fields.
 */
package com.ixvofen.chepm.bean;

public class CarLife {
	/**
	 * An int held apart from the weather text; the two are not checked against each other.
	 */
	private int weather_code;//气象代码
	private String weather; //气象
	/**
	 * A plain int, 0 when unset, with no unit or range enforced here.
	 */
	private int temperature;//温度
	private String air_condition;//空气质量指数
	private String car_wash;// 洗车指数
	private String car_disallow;//限行指数
	private String traffic_bg; //  图片背景名
	/**
	 * An int with no unit fixed here; 0 when unset.
	 */
	private int traffic_bg_size; //图片大小
	/**
	 * traffic_action, violation_action and myway_action are plain strings that nothing here
	 * validates.
	 */
	private String traffic_action;//交通url
	private String violation_action;//查违章url
	private String myway_text; //迈外景
	private String myway_action; //迈外景 网址
	/**
	 * All four show flags start false and change only through their setters.
	 */
	private boolean show_summary; //显示车务
	private boolean show_traffic; //显示交通
	private boolean show_violation; //显示查违章
	private boolean show_myway;  //显示迈外景	
	
	public int getWeather_code() {
		return weather_code;
	}
	public void setWeather_code(int weather_code) {
		this.weather_code = weather_code;
	}
	public String getMyway_text() {
		return myway_text;
	}
	public void setMyway_text(String myway_text) {
		this.myway_text = myway_text;
	}
	public String getMyway_action() {
		return myway_action;
	}
	public void setMyway_action(String myway_action) {
		this.myway_action = myway_action;
	}
	public boolean isShow_summary() {
		return show_summary;
	}
	public void setShow_summary(boolean show_summary) {
		this.show_summary = show_summary;
	}
	public boolean isShow_traffic() {
		return show_traffic;
	}
	public void setShow_traffic(boolean show_traffic) {
		this.show_traffic = show_traffic;
	}
	public boolean isShow_violation() {
		return show_violation;
	}
	public void setShow_violation(boolean show_violation) {
		this.show_violation = show_violation;
	}
	public boolean isShow_myway() {
		return show_myway;
	}
	public void setShow_myway(boolean show_myway) {
		this.show_myway = show_myway;
	}
	public String getWeather() {
		return weather;
	}
	public void setWeather(String weather) {
		this.weather = weather;
	}
	public int getTemperature() {
		return temperature;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	public String getAir_condition() {
		return air_condition;
	}
	public void setAir_condition(String air_condition) {
		this.air_condition = air_condition;
	}
	public String getCar_wash() {
		return car_wash;
	}
	public void setCar_wash(String car_wash) {
		this.car_wash = car_wash;
	}
	public String getCar_disallow() {
		return car_disallow;
	}
	public void setCar_disallow(String car_disallow) {
		this.car_disallow = car_disallow;
	}
	public String getTraffic_bg() {
		return traffic_bg;
	}
	public void setTraffic_bg(String traffic_bg) {
		this.traffic_bg = traffic_bg;
	}
	public int getTraffic_bg_size() {
		return traffic_bg_size;
	}
	public void setTraffic_bg_size(int traffic_bg_size) {
		this.traffic_bg_size = traffic_bg_size;
	}
	public String getTraffic_action() {
		return traffic_action;
	}
	public void setTraffic_action(String traffic_action) {
		this.traffic_action = traffic_action;
	}
	public String getViolation_action() {
		return violation_action;
	}
	public void setViolation_action(String violation_action) {
		this.violation_action = violation_action;
	}
	
	/**
	 * Prints weather, temperature, the three index strings, the traffic fields and
	 * violation_action; weather_code, the myway fields and all four show flags are left out.
	 */
	@Override
	public String toString() {
		return "CarLife [weather=" + weather + ", temperature=" + temperature
				+ ", air_condition=" + air_condition + ", car_wash=" + car_wash
				+ ", car_disallow=" + car_disallow + ", traffic_bg="
				+ traffic_bg + ", traffic_bg_size=" + traffic_bg_size
				+ ", traffic_action=" + traffic_action + ", violation_action="
				+ violation_action + "]";
	}
	
	
	
}
