// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (retired GCM service): registration always fails as with no service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return INSTANCE;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
