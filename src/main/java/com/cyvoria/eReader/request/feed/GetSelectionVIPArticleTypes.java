/*
 * Loads the list of recommended-article types for the session and saves it through
 * SyncDataLogic.parseRecommendArticleTypes before notifying listeners. The endpoint template is
 * passed to the base class at construction. getUrl fills that template's single placeholder with
 * the session key and returns the result without changing mURL. Decode errors and other exceptions
 * are reported as an EXCEPTION RequestError carrying the status code and any result code read so
 * far.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetSelectionVIPArticleTypes extends FeedRequest {

	private static final String RECEIVED_DATA = "0";
	private static final String NO_DATA = "1";

	private String sessionKey;
	/**
	 * userId is never sent; it is kept only so clone can pass it to the copy.
	 */
	private String userId;

	public GetSelectionVIPArticleTypes(long id, String sessionKey, String userId) {
		super(id, FeedApiURL.GetRecommendArticleTypes(),
				FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		this.userId = userId;
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// mURL keeps the unfilled template, so each call to getUrl formats from the same template.
		formatter.format(mURL, sessionKey);
		formatter.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		String resultCode = null;
		InputStream inputStream = null;
		try {
			// A body is unwrapped only when Content-Encoding is exactly gzip.
			inputStream = "gzip".equals(urlConnection
					.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;

			ServerRecommendArticleTypes recommendArticleTypes = null;
			Gson gson = new Gson();
			recommendArticleTypes = gson.fromJson(new InputStreamReader(
					inputStream), ServerRecommendArticleTypes.class);
			recommendArticleTypes.setResultCode(RECEIVED_DATA);
			resultCode = recommendArticleTypes.getResultCode();
			if (!RECEIVED_DATA.equals(resultCode)
					&& !NO_DATA.equals(resultCode))
				throw (new Exception("ResultCode Error"));

			// parse data
			SyncDataLogic.getInstance().parseRecommendArticleTypes(recommendArticleTypes);

			// Listeners receive the same object that was just stored.
			onSuccess(recommendArticleTypes);
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, resultCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				// Only the gzip wrapper created here is closed.
				FileUtil.safeClose(inputStream);
			}
		}

	}

	@Override
	public Request clone() {
		// The copy reuses the id, session key and user id and starts from the same template.
		return new GetSelectionVIPArticleTypes(getId(), sessionKey, userId);
	}
}
