/*
 * Opens the splash screen in a new task whenever this broadcast arrives, so the app starts again
 * from its first screen.
 */
package com.cyvoria.eReader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 記憶體不足結束程式後，由鬧鐘重新開啟 App。
 */
public class RestartAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent start = new Intent(context, SplashActivity.class);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
