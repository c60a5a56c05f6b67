package com.galrovik.bdeyes.model;

/**
 * A picture file name of a notice (under UrlPath.noticeImg).
 */
public class NoticeImage {

	/**
	 * Null until set; there is no constructor taking it.
	 */
	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
