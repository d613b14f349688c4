/*
 * A started service that registers a receiver in onCreate for media removed, bad removal and
 * unmounted broadcasts, and unregisters it in onDestroy. Any matching broadcast stops the service
 * and kills the whole app process.
 */
package com.cyvoria.eReader.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;

/**
 * 執行中監看外部儲存；被移除時結束程式，避免讀寫不存在的書檔。
 */
public class CheckSDCardServer extends Service {
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
			Process.killProcess(Process.myPid());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: data uri, and a filter without this scheme matches none
		// of them.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver in onCreate; skipping it would leak the receiver past
		// the service's life.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service runs only while started.
		return null;
	}
}
