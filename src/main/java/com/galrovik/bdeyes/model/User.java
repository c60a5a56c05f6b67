package com.galrovik.bdeyes.model;

/**
 * Answer of the head picture upload.
 */
public class User {

	/**
	 * Null until set; there is no constructor taking it.
	 */
	private String user_image;

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}
}
