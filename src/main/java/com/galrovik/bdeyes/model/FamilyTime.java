package com.galrovik.bdeyes.model;

/**
 * A family slot: id, ordkey, start and end (seconds since 1970) of the slot, and the bound user (user_id is that user's id); user fields stay null for an empty slot.
 */
public class FamilyTime {

	/**
	 * There is no constructor, so every field stays null until its setter runs.
	 */
	private String id;
	private String ordkey;
	/**
	 * Seconds as text, like end; nothing here checks that start comes before end.
	 */
	private String start;
	private String end;
	/**
	 * Null, like the other user fields, while the slot is empty; test it before reading username
	 * or telphone.
	 */
	private String user_id;
	private String uid;
	private String username;
	private String telphone;
	private String remark;
	private String user_image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrdkey() {
		return ordkey;
	}

	public void setOrdkey(String ordkey) {
		this.ordkey = ordkey;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}
}
