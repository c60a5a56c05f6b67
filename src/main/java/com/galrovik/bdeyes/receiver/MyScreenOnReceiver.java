/*
 * Each broadcast it gets opens WelcomeActivity in a new task and starts MyService, with no check
 * of which action arrived.
 */
package com.galrovik.bdeyes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.welcome.WelcomeActivity;

public class MyScreenOnReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent mainActiivtyIntent = new Intent(context, WelcomeActivity.class);  // 要启动的Activity
		// Without this flag, starting an activity from a receiver context fails.
		mainActiivtyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainActiivtyIntent);

		Log.i("TAG", "onReceive: 收到开屏幕广播");
		Intent mintent = new Intent(context, MyService.class);
		context.startService(mintent);

	}
}
