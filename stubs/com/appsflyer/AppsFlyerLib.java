// Stand-in for com.appsflyer.AppsFlyerLib with its old static API (install attribution SDK, not rebuilt): reports nothing.
package com.appsflyer;

public class AppsFlyerLib {

	public static void setAppsFlyerKey(String key) {
	}

	public static void setAppUserId(String id) {
	}
}
