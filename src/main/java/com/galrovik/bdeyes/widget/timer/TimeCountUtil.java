package com.galrovik.bdeyes.widget.timer;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复原文字
 */
public class TimeCountUtil extends CountDownTimer {

	private TextView btn;
	private CharSequence oldText;

	public TimeCountUtil(Activity mActivity, long millisInFuture, long countDownInterval, TextView btn) {
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		// The text is saved before the first tick replaces it, so onFinish can put it back.
		this.oldText = btn.getText();
		// callers start the count right after creating it
		btn.setEnabled(false);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The button is disabled again on every tick, even if something enabled it during the
		// count.
		btn.setEnabled(false);
		// Integer division floors the seconds. Example: 59,999 ms shows 59秒 and 999 ms shows 0秒.
		btn.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		btn.setText(oldText);
		btn.setEnabled(true);
	}
}
