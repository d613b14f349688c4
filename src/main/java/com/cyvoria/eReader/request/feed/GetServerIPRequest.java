/*
 * Asks the feed API for the server IP and passes the response body on as a new stream. Connect and
 * read timeouts of 5000 ms are set at construction. executeHttp reports whether the body was read
 * and handed on.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.log.LogSystemManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetServerIPRequest extends FeedRequest {
	/**
	 * Log tag for the DEBUG output, taken from the runtime class name, so a subclass logs under
	 * its own name.
	 */
	protected final String TAG = getClass().getSimpleName();

	private boolean isRequestSuccess;

	/**
	 * The constructor is protected, so instances are created within this package or by a subclass.
	 */
	protected GetServerIPRequest(long id) {
		super(id, FeedApiURL.GetServerIPUrl(), FeedAccept.FEED_ACCEPT_V1);
		// Both limits are 5000 ms, so a stalled connect or read gives up after five seconds.
		setConnectionTimeout(5000);
		setReadTimeout(5000);
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream inputStream = null;
		try {
			inputStream = "gzip".equals(urlConnection
					.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;
			// This reads the whole stream, so onSuccess is given a new stream over the same
			// body.
			String data = LogSystemManager.InputStreamTOString(inputStream);
			DEBUG(TAG, "GetServerIP = " + data);

			onSuccess(new ByteArrayInputStream(data.getBytes("UTF-8")));
			// Set only after onSuccess returns without throwing, so executeHttp stays false on any
			// exception.
			isRequestSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}

	@Override
	public zk.android.networking.Request clone() {
		// Only the id is carried over, since the URL always comes from
		// FeedApiURL.GetServerIPUrl().
		return new GetServerIPRequest(getId());
	}

}
