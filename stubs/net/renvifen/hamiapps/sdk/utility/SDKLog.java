// Stand-in for net.renvifen.hamiapps.sdk.utility.SDKLog (app-store SDK helper): debug logging.
package net.renvifen.hamiapps.sdk.utility;

import android.util.Log;

public class SDKLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
