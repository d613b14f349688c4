/*
 * Background thread that samples Java heap figures every SLEEP_TIME milliseconds and logs them
 * with the monitored context's class name. getInstance keeps at most one monitor: a context whose
 * simple class name is not the recorded one stops the previous thread and starts a new one.
 * stopMonitorLog clears the volatile flag that ends run's loop after its current sleep.
 */
package zk.android.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MemoryLog extends Thread {
	private final static String TAG = "MemoryLog";
	private static MemoryLog log;
	private static ArrayList<String> mLogs = new ArrayList<String>();
	private String actName;
	private Context cxt;
	public static boolean DEBUG = false;
	public final static int SLEEP_TIME = 5 * 1000; // 5秒
	private volatile boolean isRunning = false;
	private Handler mHandler;
	private TextView mView;

	/**
	 * Does nothing while DEBUG is false or context is null, returning whatever monitor exists
	 * (null before the first). Example: ActivityA then ActivityB stops A's thread; going back to A
	 * starts another, since only B's name is held.
	 */
	public static synchronized MemoryLog getInstance(Context context) {
		if (DEBUG && context != null) {
			if (!mLogs.contains(context.getClass().getSimpleName())) {
				if (log != null) {
					mLogs.remove(0);
					log.stopMonitorLog();
				}
				log = new MemoryLog(context);
				mLogs.add(context.getClass().getSimpleName());
			}
		}
		return log;
	}

	private MemoryLog(Context cxt) {
		this.cxt = cxt;
		// The thread starts as soon as it is built, so getInstance needs no extra call.
		start();
	}

	public MemoryLog(Context context, TextView textview) {
		this.mHandler = new Handler(Looper.getMainLooper());
		this.mView = textview;
		this.cxt = context;
	}

	@Override
	public void start() {
		// The flag keeps a second call from reaching Thread.start, which rejects restarting with
		// IllegalThreadStateException.
		if (!isRunning) {
			isRunning = true;
			super.start();
		}
	}

	public void stopMonitorLog() {
		this.isRunning = false;
		mLogs.remove(cxt);
	}

	public void run() {
		Log.d(TAG, " MemoryLog Start");
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		while (isRunning) {
			try {
				sleep(SLEEP_TIME);
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				df.setMinimumFractionDigits(2);
				// JVM Memory
				String memoryUsed = df.format((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
						/ (double) (1024 * 1024)); // used
				// Values are megabytes with exactly two decimals, e.g. 12582912 bytes becomes
				// 12.00.
				String memoryTotal = df.format((double) Runtime.getRuntime().maxMemory() / (double) (1024 * 1024)); // max
				String freeMemManient = df.format((double) Runtime.getRuntime().freeMemory() / (double) (1024 * 1024)); // free

				// OS Memory
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);
				String osMemory = "memory: " + memoryUsed + "MB/" + memoryTotal + "MB (" + freeMemManient + "MB os)";

				if (DEBUG)
					Log.d(TAG, "Act=" + cxt.getClass().getSimpleName() + "," + osMemory);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, " MemoryLog End");
	}

}
