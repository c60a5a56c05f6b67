package com.galrovik.bdeyes.utils.touch;

import android.view.MotionEvent;

/**
 * The activity hands every touch to this (from dispatchTouchEvent), so an open swipe row can be
 * closed when the user touches outside the list.
 */
public interface OnActivityTouchListener {
	/**
	 * This is called for every event of every touch, so implementations filter by action
	 * themselves.
	 */
	void getTouchCoordinates(MotionEvent ev);
}
