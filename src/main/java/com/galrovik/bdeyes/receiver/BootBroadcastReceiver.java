/*
 * On any broadcast it receives, this receiver brings WelcomeActivity forward in a new task and
 * then starts MyService, without checking the intent's action.
 */
package com.galrovik.bdeyes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.welcome.WelcomeActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {
	static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent mainActiivtyIntent = new Intent(context, WelcomeActivity.class);  // 要启动的Activity
		// A receiver's context is not an Activity, so startActivity needs FLAG_ACTIVITY_NEW_TASK
		// here or the launch is refused.
		mainActiivtyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainActiivtyIntent);
		Log.i("TAG", "onReceive: 收到广播");
		Intent mintent = new Intent(context, MyService.class);
		context.startService(mintent);
	}
}
