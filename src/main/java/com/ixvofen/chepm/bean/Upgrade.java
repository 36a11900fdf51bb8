/*
 * Holds a single download-link string behind a getter and setter, with no checks.
 */
package com.ixvofen.chepm.bean;

public class Upgrade {
	private String download_link;

	public String getDownload_link() {
		return download_link;
	}

	public void setDownload_link(String download_link) {
		this.download_link = download_link;
	}
}
