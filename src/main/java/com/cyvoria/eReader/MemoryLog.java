/*
 * Runs a background thread that, every 3 seconds, works out the app's used, maximum and free heap
 * in MB and logs it, keeping one monitor tied to the simple class name of the last requester. With
 * DEBUG false, getInstance returns the current static instance without creating one, and each pass
 * logs nothing.
 */
package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 記錄記憶體用量
 */
public class MemoryLog extends Thread {

	private static MemoryLog log;
	private static final String TAG = MemoryLog.class.getSimpleName();

	private Context cxt;
	private static final int SLEEP_TIME = 3000;
	private volatile boolean isRunning = false;

	private static ArrayList<String> mLogs = new ArrayList<String>();

    private static boolean DEBUG = false;
    private String actName;
    private Handler mHandler;
    private TextView mView;

	/**
	 * With DEBUG on, a request from a class not yet in mLogs stops the old monitor, drops the
	 * first stored name, and starts a new monitor for the caller.
	 */
	public synchronized static MemoryLog getInstance(Context act) {
        if (!DEBUG){
            return log;
        }

		if (act != null) {
			if (!mLogs.contains(act.getClass().getSimpleName())) {
				//只保留一個監控實例
				if (log != null) {
					mLogs.remove(0);
					log.stopMonitorLog();
				}
				log = new MemoryLog(act);
				mLogs.add(act.getClass().getSimpleName());
			}
		}

		return log;
	}


	/**
	 * The private constructor starts the thread at once; the public TextView constructor does not.
	 */
	private MemoryLog(Context context) {
		this.cxt = context;
		start();
	}

	public MemoryLog(Context context,TextView textView){
        mHandler = new Handler(Looper.getMainLooper());
        mView = textView;
        cxt = context;
    }

	@Override
	public void start() {
		// The guard keeps a second call from reaching Thread.start twice, which would throw
		// IllegalThreadStateException.
		if (!isRunning) {
			isRunning = true;
			super.start();
		}
	}

	public void stopMonitorLog() {
		// The volatile flag ends the loop after the current sleep finishes.
		isRunning = false;
		mLogs.remove(cxt);
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public void run() {

		Log.d(TAG, " MemoryLog Start");
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);

		while (isRunning) {
			try {
				sleep(SLEEP_TIME);
				// 已經佔用的記憶體
				DecimalFormat df = new DecimalFormat();
				// 設置保留位數
				df.setMaximumFractionDigits(2);
				df.setMinimumFractionDigits(2);

				// Used heap is total minus free, divided by 1048576: 50331648 − 16777216 =
				// 33554432 bytes, formatted as "32.00".
				String allocformater = df.format(new Double((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024.0 * 1024)));

				// 可以使用的最大值
				String limit = df.format(new Double(Runtime.getRuntime().maxMemory() / (1024.0 * 1024)));
				// 剩餘記憶體
				String free = df.format(new Double(Runtime.getRuntime().freeMemory() / (1024.0 * 1024)));
				am.getMemoryInfo(new ActivityManager.MemoryInfo());

				String msg = "memory: " + allocformater + "MB/" + limit + "MB (" + free + "MB os" + ")";

                if (DEBUG)Log.d(TAG, "Act=" + cxt.getClass().getSimpleName() + "," + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d(TAG, " MemoryLog End");
	}

}
