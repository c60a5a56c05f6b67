package com.galrovik.bdeyes.model;

/**
 * Answer of login and registration.
 */
public class Login {

	/**
	 * Both fields stay null until their setters run.
	 */
	private String uid;
	private String tokenid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTokenid() {
		return tokenid;
	}

	public void setTokenid(String tokenid) {
		this.tokenid = tokenid;
	}
}
