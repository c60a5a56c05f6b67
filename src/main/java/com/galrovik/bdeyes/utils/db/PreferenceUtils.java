package com.galrovik.bdeyes.utils.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values live in the preferences file "syesky" (SetUpActivity's logout clears that file).
 */
public class PreferenceUtils {

	public static final String PREFERENCE_NAME = "syesky";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getPrefString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously and blocks until the value is stored.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void clearPreference(Context context, SharedPreferences p) {
		// Clears whatever p refers to; pass the "syesky" file to clear these values.
		p.edit().clear().commit();
	}
}
