/*
 * Reacts to any broadcast by opening WelcomeActivity in a new task and then starting MyService;
 * the action is never inspected.
 */
package com.galrovik.bdeyes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.welcome.WelcomeActivity;

public class MyLaunchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent mainActiivtyIntent = new Intent(context, WelcomeActivity.class);  // 要启动的Activity
		// Required because the receiver's context has no task of its own to put the activity in.
		mainActiivtyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainActiivtyIntent);

		Log.i("TAG", "onReceive: 收到开机广播");
		Intent main = new Intent(context, MyService.class);
		context.startService(main);

	}
}
