/*
 * Requests the buy recommendations for a session key and parses the possibly gzipped JSON body
 * with Gson. The result is passed to SyncDataLogic for the user currently signed in, then reported
 * via onSuccess. Any exception while decoding or storing is reported through onFail. Failures from
 * the networking layer are logged after the superclass has handled them.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBuyRecommends;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetUserBuyRecommendRequestV5 extends FeedRequest {

	private String sessionKey;

	public GetUserBuyRecommendRequestV5(long id, String sessionKey) {
		super(id, FeedApiURL.GetUserBuyRecommendV5(),
				FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		setRequestMethod(RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		// Only the session key fills the template, so the URL must have exactly one format
		// specifier.
		formatter.format(mURL, sessionKey);
		formatter.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		InputStream input = result;
		try {

			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}
			Gson gson = new Gson();
			// Gson reads straight from the stream through an InputStreamReader with the platform
			// default charset. An empty body yields null, which is turned into an exception below.
			ServerBuyRecommends serverResult = gson.fromJson(
					new InputStreamReader(input), ServerBuyRecommends.class);

			if (serverResult == null) {
				throw new Exception("Error ServerBuyRecommends = null");
			}

			// Every parsed response gets result code "0" before it is stored and passed on.
			serverResult.setResultCode("0");

			// Records are stored against whichever user SystemManager reports at parse time, not a
			// user captured when the request was built.
			String user = SystemManager.getInstance().getCurrentUser();
			SyncDataLogic.getInstance().parseBuyRecommend(serverResult, user);

			onSuccess(serverResult);

		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e
					.getMessage()));
		} finally {
			if (input instanceof GZIPInputStream) {
				// Closes only the gzip wrapper created above.
				FileUtil.safeClose(input);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
			LogUtil.d("###",
					"GetUserBuyRecommendRequestV5 onRequestFail:"
							+ error.getErrorCode() + " msg:"
							+ error.getErrorMsg());

	}

	@Override
	public Request clone() {
		return new GetUserBuyRecommendRequestV5(getId(), sessionKey);
	}

}
