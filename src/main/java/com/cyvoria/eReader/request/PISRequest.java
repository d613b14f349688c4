/*
 * Base for POST requests to a PIS service: the constructor sets a versioned Accept header,
 * Pis-prefixed app, OS, account and device headers, an optional B2C external account header and
 * 30-second timeouts. Every failure keeps its error, but when a response body is present its
 * message becomes the body text, gunzipped when Content-Encoding is gzip. Subclasses supply clone,
 * and execute adds debug logging around the base call.
 */
package com.cyvoria.eReader.request;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public abstract class PISRequest extends HttpRequest implements RequestCloneable {
	protected final String TAG = this.getClass().getSimpleName();
	private static final String ACCEPT_NAME = "Accept";
	private static final String PIS_ACCEPT_V1_VALUE = "Application/pis.json-v1";
	private static final String PIS_ACCEPT_V2_VALUE = "Application/pis.json-v2";
	private static final String PIS_APP_NAME = "Pis-App";
	private static final String PIS_APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_hami);
	private static final String PIS_VER_NAME = "Pis-Ver";
	private static final String PIS_VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
	private static final String PIS_OS_NAME = "Pis-Os";
	private static final String PIS_OS_VALUE = "Android";
	private static final String PIS_UUID = "Pis-Uuid";
	private static final String PIS_ACCT_NAME = "Pis-Acct";
	private static final String PIS_LAST_MODIFIED_NAME = "Last-Modified";
	private static final String PIS_B2C_EXT_ACCOUNT = "Pis-B2C-Ext-Account";
	private static final String PIS_VENDOR_NAME = "Pis-Vendor";
	private static final String PIS_MODEL_NAME = "Pis-Model";
	private static final String PIS_OS_VER_NAME = "Pis-OsVer";

	public enum PisAccept {
		PIS_ACCEPT_V1,
		PIS_ACCEPT_V2
	}

	protected PISRequest(long requestId, String url, String account, PisAccept p) {
		super(requestId, url);

		setRequestMethod(RequestType.POST);
		String pisAccept = PIS_ACCEPT_V1_VALUE;
		// Only an explicit V2 selects the v2 value; null or V1 sends v1.
		if (p != null && p == PisAccept.PIS_ACCEPT_V2) {
            pisAccept = PIS_ACCEPT_V2_VALUE;
        }
		addHeader(ACCEPT_NAME, pisAccept);
		addHeader(PIS_APP_NAME, PIS_APP_VALUE);
		addHeader(PIS_VER_NAME, PIS_VER_VALUE);
		addHeader(PIS_OS_NAME, PIS_OS_VALUE);
		// The account argument is sent unchanged as Pis-Acct.
		addHeader(PIS_ACCT_NAME, account);

		// Device Info
		addHeader(PIS_VENDOR_NAME, SystemManager.getInstance().getBrand());
		addHeader(PIS_MODEL_NAME, SystemManager.getInstance().getModel());
		addHeader(PIS_OS_VER_NAME, SystemManager.getInstance().getOSVersion());

		// The header is added only for a non-null, non-empty stored login name, so requests
		// without one carry no such header.
		String b2cExtAccount = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
		if (b2cExtAccount != null && !b2cExtAccount.isEmpty())
			addHeader(PIS_B2C_EXT_ACCOUNT, b2cExtAccount);
		setConnectionTimeout(30 * 1000);
        setReadTimeout(30 * 1000);
	}


	/**
	 * Passing null here yields the v1 Accept header.
	 */
	protected PISRequest(long requestId, String url, String account) {
		this(requestId, url, account,null);
	}


	@Override
	protected HttpURLConnection getHttpsURLConnection(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		return (HttpURLConnection) url.openConnection();
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		InputStream in;

			// Unlike FeedRequest, no status code gets special handling; any failure with a body
			// has that body become its message.
			if (mInputStream != null) {
				String encodeding = urlConnection.getHeaderField("Content-Encoding");
				in = mInputStream;
				String s;
				if ("gzip".equals(encodeding)) {
					// try-with-resources closes the gzip wrapper once the text has been read.
					try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {
						s = LogSystemManager.InputStreamTOString(gzipIn);
					}
				} else {
					s = LogSystemManager.InputStreamTOString(in);
				}
				error.setErrorMsg(s);

		}
		super.onRequestFail(error);
	}

	@Override
	public abstract Request clone();

	@Override
	protected void execute() throws Exception {
		// The URL is logged before and after the base call only when debug messages are enabled.
		String url = getUrl();
		DEBUG(TAG, "Request START =" + url);
		super.execute();
		DEBUG(TAG, "Request END =" + url);
	}

	protected static void DEBUG(String msgTag, String msg) {
		if (SystemManager.DBG_MSG) {
			SystemManager.dbgLog(msgTag, msg);
		}
	}

}
