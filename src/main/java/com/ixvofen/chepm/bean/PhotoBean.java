/*
 * Holds three strings, message, content and address, with no logic linking them; each is null
 * until set.
 */
package com.ixvofen.chepm.bean;

public class PhotoBean {
	private String message;
	private String content;
	private String address;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
