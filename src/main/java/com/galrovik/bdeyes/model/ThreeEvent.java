package com.galrovik.bdeyes.model;

/**
 * EventBus event telling other screens what changed (e.g. "头像").
 */
public class ThreeEvent {

	private String msg;

	/**
	 * msg is the whole payload; the event carries nothing else.
	 */
	public ThreeEvent(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
