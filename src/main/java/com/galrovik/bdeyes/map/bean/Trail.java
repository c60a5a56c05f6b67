package com.galrovik.bdeyes.map.bean;

/**
 * One position of a user; c_time is seconds since 1970.
 */
public class Trail {

	/**
	 * Fields are plain text exactly as given; nothing is parsed or range-checked.
	 */
	private String id;
	private String uid;
	private String longitude;
	private String latitude;
	/**
	 * Whole seconds as text, not milliseconds; multiply by 1000 before building a Date from it.
	 */
	private String c_time;
	private String username;
	private String remark;
	private String telphone;
	private String sort;

	/**
	 * Arguments go to the fields in declaration order; null or malformed values pass straight
	 * through.
	 */
	public Trail(String id, String uid, String longitude, String latitude, String c_time, String username, String remark, String telphone, String sort) {
		this.id = id;
		this.uid = uid;
		this.longitude = longitude;
		this.latitude = latitude;
		this.c_time = c_time;
		this.username = username;
		this.remark = remark;
		this.telphone = telphone;
		this.sort = sort;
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

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getC_time() {
		return c_time;
	}

	public void setC_time(String c_time) {
		this.c_time = c_time;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
}
