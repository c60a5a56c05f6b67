package com.galrovik.bdeyes.widget.timer;

public class TextUtil {

	/**
	 * null, "" and text of only blanks count as empty
	 */
	public static boolean isEmpty(String str) {
		// trim removes only characters up to U+0020, so a full-width space still counts as text.
		return str == null || str.trim().length() == 0;
	}
}
