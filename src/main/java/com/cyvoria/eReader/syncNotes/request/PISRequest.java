/*
 * Base request for the PIS service, which defaults to POST and attaches the Accept, app, version,
 * OS, account and device headers that subclasses inherit. Connections are opened with plain
 * URL.openConnection, so the scheme of the URL decides the protocol.
 */
package com.cyvoria.eReader.syncNotes.request;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestRunnable;

import java.net.HttpURLConnection;
import java.net.URL;

import zk.android.networking.request.HttpRequest;

public class PISRequest extends HttpRequest{

	// Header property.
	protected static final String RESPONSE_HEADER_LAST_MODIFIED = "Last-Modified";

	/**
	 * The first parameter fills Pis-Acct, and the second is passed unchanged to HttpRequest.
	 */
	protected PISRequest(final String userId,final long mName, final String url) {
		super(mName, url);

		setRequestMethod(RequestType.POST);
		addHeader("Accept","Application/pis.json-v2");
		addHeader("Pis-App", RequestRunnable.PIS_APP_VALUE);
		addHeader("Pis-Ver", RequestRunnable.PIS_VER_VALUE);
		addHeader("Pis-Os","Android");
		addHeader("Pis-Acct",userId);
		addHeader("Pis-Vendor",SystemManager.getInstance().getBrand());
		addHeader("Pis-Model",SystemManager.getInstance().getModel());
		addHeader("Pis-OsVer",SystemManager.getInstance().getOSVersion());
		addHeader("Pis-Uuid",SystemManager.getInstance().getIMEI());
	}

	@Override
	protected HttpURLConnection getHttpsURLConnection(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
