/*
 * Runs the base application's startup first, then turns the manifest meta-data into a static store
 * setting that other code can read for the rest of the process. Store names are compared without
 * regard to case.
 */
package com.weldevan.eReader;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.weldevan.eReader.HBApplication.StoreType;

/**
 * Reads the "StoreType" manifest meta-data once at startup and records it in the weldevan
 * HBApplication.storeType; any value other than "hami" or "samsung", case-insensitively, selects
 * GOOGLE.
 */
public class HB4Application extends HBApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);

			// Only NameNotFoundException is caught, so the StoreType meta-data entry must be
			// present for startup to finish.
			String storeType = appInfo.metaData.get("StoreType").toString();

			if (storeType.equalsIgnoreCase("google")) {
				// The name is fully qualified because the plain name HBApplication here means the
				// imported superclass, not the class that holds storeType.
				com.weldevan.eReader.HBApplication.storeType = StoreType.GOOGLE;
			} else if (storeType.equalsIgnoreCase("hami")) {
				com.weldevan.eReader.HBApplication.storeType = StoreType.HAMI;
			} else if (storeType.equalsIgnoreCase("samsung")) {
				com.weldevan.eReader.HBApplication.storeType = StoreType.SAMSUNG;
			} else {
				com.weldevan.eReader.HBApplication.storeType = StoreType.GOOGLE;
			}

			Log.d("###", "Check Manifest StoreType = " + storeType);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
