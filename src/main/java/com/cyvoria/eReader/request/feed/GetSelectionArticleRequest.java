/*
 * Fetches the recommended-article detail for one article and stores it for the user through
 * SyncDataLogic.parseRecommendArticle. getUrl fills the recommend-article template with the
 * article id, the session key and 0, and it also writes the result to mURL. onRequestFinished
 * decodes the response with Gson, unwrapping gzip when the header says so, then stores the result
 * and notifies listeners. Any exception is reported as an EXCEPTION RequestError carrying the
 * result code read so far. executeHttp runs the request and returns whether that success path
 * completed.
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

public class GetSelectionArticleRequest extends FeedRequest {

	private static final String RECEIVED_DATA = "0";
	private static final String NO_DATA = "1";

	private String sessionKey;
	private String device;
	private String userId;
	private String articleId;
	private boolean clearData;
	/**
	 * True only after the decoded data was parsed and onSuccess returned; read by executeHttp.
	 */
	private boolean isRequestSuccess;

	public GetSelectionArticleRequest(long id, String sessionKey,
			String articleId, String userId, String device) {
		// The URL is left null here because getUrl builds it from the article id and session key.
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
		formatter.format(FeedApiURL.GetRecommendArticleUrl(), articleId,
				sessionKey, 0);

		formatter.close();
		// mURL is kept equal to the URL just built.
		mURL = sb.toString();
		return sb.toString();
	}

	public boolean executeHttp() throws Exception {
		// Returns the flag as execute leaves it; false unless onRequestFinished got through its
		// success path.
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
			// Set after onSuccess, so a listener that throws turns this into a reported failure
			// with the flag still false.
			isRequestSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, resultCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				// A plain stream passed in is not closed here; only the gzip wrapper is.
				FileUtil.safeClose(inputStream);
			}
		}

	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		// Errors are forwarded to onFail directly instead of to the base class handler.
		onFail(error);
	}

	@Override
	public Request clone() {
		// Rebuilds an equivalent request from the stored fields and the same id.
		return new GetSelectionArticleRequest(getId(), sessionKey,
				articleId, userId, device);
	}
}
