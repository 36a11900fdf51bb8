/*
 * Plain holder for four strings, url, title, pic and content, each null until set.
 */
package com.ixvofen.chepm.bean;

/**
 * No method here checks that url or pic is well formed; they are stored as given.
 */
public class More {
	private String url;
	private String title;
	private String pic;
	private String content;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
