// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics, not rebuilt): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
