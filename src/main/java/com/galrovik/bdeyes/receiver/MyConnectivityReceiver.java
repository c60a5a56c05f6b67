/*
 * Starts MyService on every broadcast it receives, whatever the action, and unlike the other
 * receivers opens no screen.
 */
package com.galrovik.bdeyes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrovik.bdeyes.service.MyService;

public class MyConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TAG", "onReceive: 收到开机广播");

		Intent main = new Intent(context, MyService.class);
		context.startService(main);
	}
}
