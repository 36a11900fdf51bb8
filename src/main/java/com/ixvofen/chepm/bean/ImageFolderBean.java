/*
 * Describes one image folder for ImageListAdapter: the name shown on its row, the path of the
 * image used as its cover, and the count shown before 张.
 */
package com.ixvofen.chepm.bean;

public class ImageFolderBean {
	private String folderName;
	private String topImagePath;
	private int imageCounts;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getTopImagePath() {
		return topImagePath;
	}

	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}

	public int getImageCounts() {
		return imageCounts;
	}

	public void setImageCounts(int imageCounts) {
		this.imageCounts = imageCounts;
	}
}
