/*
 * Checks the Samsung Apps license when the activity is created and handles the result in a
 * listener. On success it shows a short toast, opens LoginActivity and finishes. On failure it
 * shows a long toast and finishes without moving on. Both paths detach the listener from Zirconia
 * before finishing.
 */
package com.weldevan.eReader.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;
import com.weldevan.hami.reader.LoginActivity;

public class CheckSamsungLicense extends Activity {
	/******************************************
	 * Samsung Apps API
	 * *****************************************
	 */
	private Handler TxSamsungHandler = new Handler();
	private Zirconia zirconia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The check starts before super.onCreate, and its result arrives later through the
		// listener.
		checkLicense();
		super.onCreate(savedInstanceState);
	}

	private void checkLicense() {
		zirconia = new Zirconia(this);
		SamsungLicenseCheckListener licenseCheckListener = new SamsungLicenseCheckListener();
		// The handler is built when the activity is constructed, so it is bound to the main
		// thread's looper.
		licenseCheckListener.ownerHandler = CheckSamsungLicense.this.TxSamsungHandler;
		zirconia.setLicenseCheckListener(licenseCheckListener);
		boolean disableTelephony = false;
		boolean disableSKT = false;
		zirconia.checkLicense(disableTelephony, disableSKT);
	}

	class SamsungLicenseCheckListener implements LicenseCheckListener {

		Handler ownerHandler;

		@Override
		public void licenseCheckedAsInvalid() {
			ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					CheckSamsungLicense.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CheckSamsungLicense.this, "Samsung Apps 檢查軟體憑證失敗。", Toast.LENGTH_LONG).show();
						}
					});
					CheckSamsungLicense.this.zirconia.setLicenseCheckListener(null);
					CheckSamsungLicense.this.finish();
				}
			});
		}

		@Override
		public void licenseCheckedAsValid() {

			CheckSamsungLicense.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CheckSamsungLicense.this, "Samsung Apps 檢查軟體憑證成功。", Toast.LENGTH_SHORT).show();
				}
			});

			CheckSamsungLicense.this.zirconia.setLicenseCheckListener(null);
			Intent intent = new Intent(CheckSamsungLicense.this, LoginActivity.class);
			// CLEAR_TOP removes any activities above an existing LoginActivity in the task, so a
			// second copy is not stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			CheckSamsungLicense.this.finish();
		}

	}
}
