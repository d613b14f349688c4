package com.cyvoria.eReader.util;

import android.util.Log;

/**
 * Writes to android.util.Log only while openLog is on; HBApplication copies BuildFlag.openLog into it.
 * The one-argument forms log under a fixed tag.
 */
public class LogUtil {
	private static final String TAG = "LogUtil";
	public static boolean openLog = false;

	public static void v(String tag, String msg) { if (openLog) Log.v(tag, String.valueOf(msg)); }

	public static void d(String msg) { d(TAG, msg); }
	public static void d(String tag, String msg) { if (openLog) Log.d(tag, String.valueOf(msg)); }

	public static void i(String msg) { i(TAG, msg); }
	public static void i(String tag, String msg) { if (openLog) Log.i(tag, String.valueOf(msg)); }

	public static void w(String msg) { w(TAG, msg); }
	public static void w(String tag, String msg) { if (openLog) Log.w(tag, String.valueOf(msg)); }

	public static void e(String msg) { e(TAG, msg); }
	public static void e(String tag, String msg) { if (openLog) Log.e(tag, String.valueOf(msg)); }
}
