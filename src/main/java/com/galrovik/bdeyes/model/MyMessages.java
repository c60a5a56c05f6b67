package com.galrovik.bdeyes.model;

/**
 * A message to the user; c_time is seconds since 1970.
 */
public class MyMessages {

	private String id;
	private String uid;
	private String content;
	/**
	 * Whole seconds as text; multiply by 1000 before making a Date.
	 */
	private String c_time;

	/**
	 * Arguments go to the fields in declaration order, unchecked.
	 */
	public MyMessages(String id, String uid, String content, String c_time) {
		this.id = id;
		this.uid = uid;
		this.content = content;
		this.c_time = c_time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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
}
