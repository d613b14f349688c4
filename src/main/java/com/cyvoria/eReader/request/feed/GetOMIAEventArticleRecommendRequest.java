/*
 * Fetches recommended event articles for one book and session and passes the parsed
 * ServerOMIAEventArticle to onSuccess. executeHttp calls execute and then returns
 * isRequestSuccess, which only onRequestFinished sets to true. eventId and pair are not used in
 * the request itself; they are kept so clone can rebuild the parameter object.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Pair;

import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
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
import zk.android.networking.request.HttpRequest;

public class GetOMIAEventArticleRecommendRequest extends FeedRequest {

	private String userId = "";
	private String sessionKey = "";
	private String bookId = "";
	private int eventId = 0;
	private Pair<String, String> pair;
	
	/**
	 * Stays false unless a response passes the checks in onRequestFinished.
	 */
	private boolean isRequestSuccess; // for HTTP only

	public GetOMIAEventArticleRecommendRequest(long l, GetOMIAEventArticleRecommendRequestParam param) {
		super(l, FeedApiURL.GetOMIAEventArticleRecommend(), FeedAccept.FEED_ACCEPT_V1);

		this.userId = param.getUserId();
		this.sessionKey = param.getSessionKey();
		this.bookId = param.getBookId();
		this.eventId = param.getExtraParam().getEventId();
		this.pair = param.getExtraParam().getPair();
		
		this.addHeader("omiapass", "YOUR_OMIA_PASS");
		this.setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder urlString = new StringBuilder();
		Formatter urlStr = new Formatter(urlString);
		// The pattern is filled with bookId first, then sessionKey.
		urlStr.format(mURL, this.bookId, this.sessionKey);
		urlStr.close();
		return urlString.toString();
	}
	
	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream response) {
		InputStream in = null;
		try {
			boolean isGzip = "gzip".equals(urlConnection.getHeaderField("Content-Encoding"));
			in = isGzip ? new GZIPInputStream(response) : response;

			ServerOMIAEventArticle result = new Gson().fromJson(new InputStreamReader(in), ServerOMIAEventArticle.class);
			
			// Success needs a code of "200" in any letter case and a resultCode of 0; a null
			// result from an empty body, or a null code, also ends in onFail.
			if (result != null && result.getCode().equalsIgnoreCase("200") && result.getResultCode() == 0) {
				this.isRequestSuccess = true;
				onSuccess(result);
			} else {
				throw new Exception("json failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			// Only the gzip wrapper is closed; the response stream itself is left open here.
			if (in instanceof GZIPInputStream) {
				FileUtil.safeClose(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		LogUtil.d("###", "GetOMIAEventArticleRecommendRequest onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
	}

	@Override
	public Request clone() {
		// pair must be non-null here, since its halves are copied into a new Pair.
		GetOMIAEventArticleRecommendRequestParam param = new GetOMIAEventArticleRecommendRequestParam(this.sessionKey, this.userId, this.bookId, new GetOMIAEventArticleRecommendRequestParam.OMIAEventArticleRecommendExtraParam(this.eventId, new Pair<String, String>(this.pair.first, this.pair.second)));
		return new GetOMIAEventArticleRecommendRequest(getId(), param);
	}
}
