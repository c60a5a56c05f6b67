/*
 * Shows short toasts, each replacing the static field's reference to the previous one.
 */
package com.galrovik.bdeyes.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast = null;

	public static void TextToast(Context context, CharSequence text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}


}
