/*
 * Plain holder pairing an integer mode with an integer number of seconds, with no validation or
 * logic.
 */
package com.ixvofen.chepm.bean;

public class Trip {
	private int mode;
	private int seconds;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
