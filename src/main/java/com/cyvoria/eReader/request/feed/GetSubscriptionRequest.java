/*
 * Deprecated request that downloads the user's series book subscriptions with only the session key
 * in the URL, parses the Gson body and hands it to SyncDataLogic.parseSubscription. Result codes 0
 * and -3 both count as success, -1 triggers the session key handler, and any other code or any
 * parse error goes to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserSeriesBooks;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

@Deprecated
public class GetSubscriptionRequest extends FeedRequest{

	private String userId;
	private boolean isRequestSuccess;
	private String sessionKey;

	private static final String RECEIVED_DATA = "0";

	public GetSubscriptionRequest(long customId, String sessionKey, String userId) {
		super(customId, FeedApiURL.GetUserSeriesBookUrl(), FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		this.userId = userId;
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder finalUrl = new StringBuilder();
		Formatter formatter = new Formatter(finalUrl);
		formatter.format(mURL, sessionKey);
		formatter.close();
		return finalUrl.toString();
	}

    /**
     * Returns true only when a success code was handled and onSuccess returned without throwing,
     * since the flag is set after onSuccess.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

	@Override
	protected void onRequestFinished(InputStream stream) {
		// Stays null if the body fails to parse before the code is read, so onFail then receives a
		// null result code.
		String resultCode = null;
		InputStream onRequestFinishedStream = null;
		try {
            onRequestFinishedStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;
			Gson gson = new Gson();
			ServerUserSeriesBooks result = gson.fromJson(new InputStreamReader(onRequestFinishedStream), ServerUserSeriesBooks.class);
			resultCode = result.getResultCode();

            if (RECEIVED_DATA.equals(resultCode) || resultCode.equals("-3")) {
                SyncDataLogic.getInstance().parseSubscription(result,userId);
                onSuccess(result);
                isRequestSuccess = true;
            } else if ("-1".equals(resultCode)) {
				notifySessionKeyFail();
			} else {
				throw new Exception("Error ResultCode =" + resultCode);

			}
		} catch (Exception e) {
			e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
		} finally {
			// Only the gzip wrapper created above is closed here; the raw stream is left to the
			// caller.
			if (onRequestFinishedStream instanceof GZIPInputStream) {
				FileUtil.safeClose(onRequestFinishedStream);
			}
		}

	}

	@Override
	public Request clone() {
		return new GetSubscriptionRequest(getId(),sessionKey,userId);
	}
}
