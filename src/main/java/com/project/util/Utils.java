package com.project.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.project.util.resolution.SetResolution;

import java.util.UUID;

public class Utils {
	private static final String KEY_UUID = "mdbsUUID";

	/** A random id made on first use and kept in the library's preferences, so it stays the same for this install. */
	public String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SetResolution.UserData, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UUID, uuid).apply();
		}
		return uuid;
	}
}
