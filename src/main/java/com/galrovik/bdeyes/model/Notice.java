package com.galrovik.bdeyes.model;

import java.util.List;

/**
 * A notice of the user's group with its pictures.
 */
public class Notice {

	/**
	 * There is no constructor, so every field stays null until set.
	 */
	private String username;
	private String content;
	private String c_time;
	private String user_image;
	/**
	 * Null, not an empty list, until setImages runs; check it before iterating.
	 */
	private List<NoticeImage> images;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getC_time() {
		return c_time;
	}

	public void setC_time(String c_time) {
		this.c_time = c_time;
	}

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}

	public List<NoticeImage> getImages() {
		return images;
	}

	public void setImages(List<NoticeImage> images) {
		this.images = images;
	}
}
