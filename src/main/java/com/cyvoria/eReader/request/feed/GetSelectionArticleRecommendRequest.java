/*
 * Fetches the list of recommended articles for one article and hands it to SyncDataLogic to store
 * for the user. getUrl fills the recommend-list template with the article id, the session key and
 * 0, and it also stores the result in mURL. onRequestFinished decodes the response with Gson,
 * unwrapping gzip if needed, then parses it in and reports success. Any exception becomes an
 * EXCEPTION RequestError. executeHttp runs the request and returns whether the success path was
 * reached.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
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

public class GetSelectionArticleRecommendRequest extends FeedRequest {

	private static final String RECEIVED_DATA = "0";
	private static final String NO_DATA = "1";

	private String sessionKey;
	private String device;
	private String userId;
	private String articleId;
	/**
	 * Set only once parsing and onSuccess have both completed; executeHttp reads it after execute
	 * returns.
	 */
	private boolean isRequestSuccess;

	public GetSelectionArticleRecommendRequest(long id, String sessionKey,
			String articleId, String userId, String device) {
		// No URL goes to the base class; getUrl computes it on each call.
		super(id, null, FeedAccept.FEED_ACCEPT_V2);
		this.sessionKey = sessionKey;
		this.device = device;
		this.userId = userId;
		this.articleId = articleId;
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(FeedApiURL.GetRecommendArticleListUrl(), articleId,
				sessionKey, 0);

		formatter.close();
		// mURL is overwritten with the filled URL so it matches what getUrl returns.
		mURL = sb.toString();
		return sb.toString();
	}

	public boolean executeHttp() throws Exception {
		// The return value is isRequestSuccess as it stands when execute returns, true only if
		// onRequestFinished reached its end.
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		String resultCode = null;
		InputStream inputStream = null;
		try {
			inputStream = "gzip".equals(urlConnection
					.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;

			ServerRecommendArticles recommendArticles = null;

			Gson gson = new Gson();
			recommendArticles = gson.fromJson(new InputStreamReader(
					inputStream), ServerRecommendArticles.class);
			recommendArticles.setResultCode(RECEIVED_DATA);
			resultCode = recommendArticles.getResultCode();
			if (!RECEIVED_DATA.equals(resultCode)
					&& !NO_DATA.equals(resultCode))
				throw (new Exception("Error ResultCode =" + resultCode));

			// parse data
			SyncDataLogic.getInstance().parseRecommendArticle(recommendArticles, userId);

			onSuccess(recommendArticles);
			// The flag comes after onSuccess, so if a listener throws, the catch reports failure
			// and the flag stays false.
			isRequestSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, resultCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				// Only the gzip wrapper made here is closed.
				FileUtil.safeClose(inputStream);
			}
		}

	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		// Failures go straight to onFail and bypass the base class handler.
		onFail(error);
	}

	@Override
	public Request clone() {
		// The copy carries the same id and constructor arguments.
		return new GetSelectionArticleRecommendRequest(getId(), sessionKey,
				articleId, userId, device);
	}
}
