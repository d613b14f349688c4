/*
 * Fetches the latest selection entries after a given id, optionally restricted to a category, and
 * passes the decoded ServerSelectionLastest to listeners without storing it. getUrl picks the
 * plain or the by-category template depending on category and records the result in mURL.
 * onRequestFinished unwraps gzip when the header says so and decodes with Gson. Any exception is
 * reported as an EXCEPTION RequestError.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSelectionLastest;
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

public class GetSelectionLatestRequest extends FeedRequest {

	/**
	 * Must not be null: getUrl calls category.equals directly.
	 */
	private String category;
	private String sessionKey;
	private String userId;
	private String latestId;

	public GetSelectionLatestRequest(long id, String sessionKey, String userId,
			String latestId, String category) {
		// No URL is given here; getUrl formats one from latestId, sessionKey and category.
		super(id, null, FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.latestId = latestId;
		this.category = category;
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// "-1" loads without a category filter
		if (category.equals("-1"))
			formatter.format(FeedApiURL.GetSelectionLastest(), latestId,
					sessionKey);
		else
			formatter.format(FeedApiURL.GetSelectionLatestByCategory(),
					latestId, sessionKey, category);
		// The plain template takes latestId and sessionKey; the category template also takes
		// category as its third value.
		formatter.close();
		mURL = sb.toString();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream inputStream = null;
		try {
			inputStream = "gzip".equals(urlConnection
					.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;

			ServerSelectionLastest serverSelectionLastest = null;
			Gson gson = new Gson();
			serverSelectionLastest = gson.fromJson(new InputStreamReader(
					inputStream), ServerSelectionLastest.class);
			// The decoded object goes to listeners unchanged; this request stores nothing.
			onSuccess(serverSelectionLastest);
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
	public Request clone() {
		// The copy gets the same id and fields, so it builds the same URL.
		return new GetSelectionLatestRequest(getId(), sessionKey, userId,
				latestId, category);
	}
}
