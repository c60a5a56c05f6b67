package com.galrovik.bdeyes.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.galrovik.bdeyes.R;

/**
 * 加载框：转圈加一行文字
 */
public class CustomProgressDialog extends Dialog {

	private TextView msgView;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_progress_dialog);
		// Looked up after setContentView; setMessage needs it to be set here.
		msgView = (TextView) findViewById(R.id.progress_dialog_msg);
	}

	public static CustomProgressDialog createDialog(Context context) {
		// Every dialog made this way uses the family_style theme.
		return new CustomProgressDialog(context, R.style.family_style);
	}

	public CustomProgressDialog setMessage(String strMessage) {
		msgView.setText(strMessage);
		return this;
	}
}
