/*
 * Forwards the launch intent's data URI to SplashActivity, then finishes so this screen is not
 * left behind.
 */
package com.weldevan.hami.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.SplashActivity;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent();

		Uri uri = getIntent().getData();
		// A null URI is passed on as it is.
		intent.setData(uri);

		intent.setClass(this, SplashActivity.class);
		startActivity(intent);
		finish();
	}
}
