/*
 * Abstract base for request tasks that run as a Runnable. It holds the shared connection timeouts,
 * the HTTP header names and values, a ticket that starts at -1, and an isError flag that
 * subclasses set and callers read through isError().
 */
package com.cyvoria.eReader.manager.communication;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;

public abstract class RequestRunnable implements Runnable {
	protected static final String TAG = RequestRunnable.class.getSimpleName();

	/**
	 * Both timeouts are 60,000 ms, that is, 60 seconds.
	 */
	protected static final int CONNECTION_TIMEOUT = 60000;
	protected static final int SOCKET_TIMEOUT = 60000;

	/**
	 * Referencing TICKET_UNDEFINED before its declaration is legal because static fields are
	 * initialized before any instance field.
	 */
	protected long ticket = TICKET_UNDEFINED;
	private static final long TICKET_UNDEFINED = -1;

	public static final String PIS_ACCT_NAME = "Pis-Acct";
	public static final String PIS_UUID = "Pis-Uuid";
	public static final String PIS_APP_NAME = "Pis-App";
	/**
	 * Read from string resources during class initialization, so the class must not be loaded
	 * before HBApplication.getAppContext() can return a context.
	 */
	public static final String PIS_APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_hami);
	public static final String PIS_VER_NAME = "Pis-Ver";
	public static final String PIS_VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
	public static final String PIS_MODEL_NAME = "Pis-Model";
	public static final String PIS_VENDOR_NAME = "Pis-Vendor";
	public static final String PIS_OS_NAME = "Pis-Os";
	public static final String PIS_OS_VALUE = "Android";
	public static final String PIS_OS_VER_NAME = "Pis-OsVer";

	public static final String APP_NAME = "App";
	/**
	 * The plain header names reuse the Pis- header values, so both naming schemes send the same
	 * app and version strings.
	 */
	public static final String APP_VALUE = PIS_APP_VALUE;
	public static final String VER_NAME = "Ver";
	public static final String VER_VALUE = PIS_VER_VALUE;
	public static final String MODEL_NAME = "Model";
	public static final String OS_NAME = "Os";
	public static final String OS_VALUE = "Android";
	public static final String OS_VER_NAME = "OsVer";
	public static final String VENDOR_NAME = "Vendor";

	public static final String ACCEPT_NAME = "Accept";
	public static final String ACCEPT_V2_VALUE = "Application/json-v2";
	public static final String ACCEPT_V1_VALUE = "Application/json-v1";
	protected enum FeedAccept
	{
		FEED_ACCEPT_V1, FEED_ACCEPT_V2;
	}

	public static final String PIS_ACCEPT_V2_VALUE = "Application/pis.json-v2";
	public static final String PIS_ACCEPT_V1_VALUE = "Application/pis.json-v1";

	public static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";
	public static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";
	public static final String SESSION_KEY_FAILURE = "-1";
	public static final String PIS_LAST_MODIFIED_NAME = "Last-Modified";

	protected boolean isError = false;

	/**
	 * The constructor is package-private, so only classes in this package can extend the class.
	 */
	RequestRunnable() {
	}

	public boolean isError() {
		return isError;
	}
}
