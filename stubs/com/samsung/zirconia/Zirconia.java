// Stand-in for com.samsung.zirconia.Zirconia (client of the Samsung Apps licence server): every check answers invalid, as with no licence.
package com.samsung.zirconia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Zirconia {
	private LicenseCheckListener listener;

	public Zirconia(Activity activity) {
	}

	public void setLicenseCheckListener(LicenseCheckListener listener) {
		this.listener = listener;
	}

	/** Reports the result later, on the main thread. */
	public void checkLicense(boolean disableTelephony, boolean disableSKT) {
		new Handler(Looper.getMainLooper()).post(() -> {
			LicenseCheckListener l = listener;
			if (l != null)
				l.licenseCheckedAsInvalid();
		});
	}
}
