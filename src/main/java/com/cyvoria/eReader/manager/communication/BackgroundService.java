/*
 * Runs as a started, unbound service that keeps a repeating alarm, which broadcasts to
 * ServiceReceiver, alive for as long as the service lives. onCreate schedules the alarm and
 * onDestroy cancels it.
 */
package com.cyvoria.eReader.manager.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.cyvoria.eReader.manager.SystemManager;

public class BackgroundService extends Service {
    private static final String TAG = BackgroundService.class.getSimpleName();
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, well within int range; used both as the first delay and
     * as the repeat interval.
     */
    private static final int EIGHT_HOURS = 8 * 60 * 60 * 1000;
    private static final int REQUEST_UPDATE_BOOKLIST = 1;

	@Override
    public void onCreate() {
		// register booklist check
		setBooklistUpdate();
	}

	private void setBooklistUpdate() {
		Log.v(TAG, "set booklist update alarm");

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The request code plus an Intent with the same target identify this PendingIntent;
		// onDestroy builds an identical one so that cancel matches it.
		PendingIntent p = PendingIntent.getBroadcast(this, REQUEST_UPDATE_BOOKLIST, new Intent(this, ServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// ELAPSED_REALTIME alarms do not wake a sleeping device, and registering the same
		// PendingIntent again replaces the earlier alarm, so each creation restarts the eight-hour
		// wait.
		if(SystemManager.DBG_MSG)
			am.setRepeating(AlarmManager.ELAPSED_REALTIME,
	                SystemClock.elapsedRealtime() + EIGHT_HOURS,
	                EIGHT_HOURS, p);
		else
			am.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + EIGHT_HOURS,
					EIGHT_HOURS, p);
	}

	@Override
    public void onDestroy() {
		Log.v(TAG, "cancel booklist update alarm");

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent p = PendingIntent.getBroadcast(this, REQUEST_UPDATE_BOOKLIST, new Intent(this, ServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(p);

		super.onDestroy();
	}

	@Override
    public IBinder onBind(Intent intent) {
		// Returning null rejects binding, so the service runs only when it is started.
		return null;
	}

}
