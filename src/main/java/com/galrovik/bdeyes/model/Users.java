package com.galrovik.bdeyes.model;

import java.io.Serializable;

/**
 * A user of the group; oid is the family slot the user is bound to, ischecked the row's check box
 * in CustomerActivity.
 */
public class Users implements Serializable {

	/**
	 * Every field is a String or a boolean, so the whole object serializes without extra work.
	 */
	private String id;
	private String uid;
	private String username;
	private String telphone;
	private String user_image;
	private String remark;
	private String oid;
	/**
	 * Defaults to false. CheckCustomerAdapter reads it only when its type is not "1".
	 */
	private boolean ischecked;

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

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public boolean ischecked() {
		return ischecked;
	}

	public void setIschecked(boolean ischecked) {
		this.ischecked = ischecked;
	}
}
