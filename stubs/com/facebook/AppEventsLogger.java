// Stand-in for com.facebook.AppEventsLogger of the Facebook 3.x SDK (not rebuilt): logs no app events.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
