/*
 * Plain record of one crash: platform, app name and version, device model, IMEI, OS version, stack
 * trace text and a memo. AppContext.saveCrash fills every field, and fastjson writes it through
 * these getters, so each getter name sets a JSON key.
 */
package com.ixvofen.chepm.bean;

public class Crash {
	private String os;
	private String appname;
	private String appversion;
	private String device;
	private String imei;
	private String osversion;
	/**
	 * Holds the full stack trace as text rather than the Throwable, so the record can be written
	 * as plain JSON.
	 */
	private String exception;
	private String memo;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getOsversion() {
		return osversion;
	}

	public void setOsversion(String osversion) {
		this.osversion = osversion;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
