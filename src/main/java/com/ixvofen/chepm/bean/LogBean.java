/*
 * Holds three strings: a type, a request and a response.
 */
package com.ixvofen.chepm.bean;

public class LogBean {
	private String type;
	private String request;
	private String response;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	/**
	 * Prints all three fields in one line, e.g. LogBean [type=a, request=b, response=c]; a null
	 * field prints as null.
	 */
	@Override
	public String toString() {
		return "LogBean [type=" + type + ", request=" + request + ", response="
				+ response + "]";
	}
}
