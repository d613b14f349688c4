/*
 * Pages through recommended chapter articles, optionally filtered by category, and stores them for
 * the user through SyncDataLogic. The constructor keeps the start index, the page size and a
 * clearData flag, and a null or blank category falls back to "-1". getUrl picks the unfiltered or
 * the by-category template from that category. On a decoded reply, clearData first deletes the
 * stored VIP articles for the current user, then the new page is parsed in under the category. A
 * 404 failure counts as success with "No Data", and executeHttp returns whether either success
 * path ran.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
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

public class GetSelectionVIPArticleRequest extends FeedRequest {
	public static final int DEFAULT_MAX_LIMIT = 30;
	private static final String RECEIVED_DATA = "0";
	private static final String NO_DATA = "1";

	private String sessionKey;
	private String device;
	private String userId;
	private int index = 0;
	/**
	 * 100 is only the field default; the constructor always replaces it with maxLimt.
	 */
	private int limit = 100;
	/**
	 * category belongs to this instance, so other requests do not affect it.
	 */
	private String category = "-1";
	private boolean clearData;
	private boolean isRequestSuccess;

	public GetSelectionVIPArticleRequest(long id, String sessionKey, String userId, String device,
			int minId, int maxLimt, boolean clearData, String category) {
		super(id, null, FeedAccept.FEED_ACCEPT_V2);
		this.sessionKey = sessionKey;
		this.device = device;
		this.userId = userId;
		this.clearData = clearData;
		this.category = "-1";
		// For example, null, "" or "  " keep "-1", which getUrl treats as no filter, while "5" is
		// used as given.
		if ((category != null) && !"".equals(category.trim())) {
			this.category = category;
		}
		try {
			index = Integer.valueOf(minId);
		} catch (NumberFormatException e) {
		}
		try {
			limit = Integer.valueOf(maxLimt);
		} catch (NumberFormatException e) {
		}
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// The unfiltered template takes sessionKey, index and limit; the category template adds
		// category as a fourth value.
		if (category.equals("-1"))
			formatter.format(FeedApiURL.GetRecommendChapterUrl(), sessionKey,
					index, limit);
		else
			formatter
					.format(FeedApiURL.GetRecommendChapterByCategoryUrl(),
							sessionKey, index, limit, category);
		formatter.close();
		mURL = sb.toString();
		return sb.toString();
	}

	public boolean executeHttp() throws Exception {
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

			// Deletion happens only after the body has decoded, so a failed read leaves stored
			// articles in place; it targets SystemManager's current user, not the userId field.
			if (clearData) {
				BookDBManager.getInst().deleteAllVIPArticleByUser(
						SystemManager.getInstance().getCurrentUser());
			}

			// parse data
			SyncDataLogic.getInstance().parseRecommendArticle(recommendArticles, userId,
					category);

			onSuccess(recommendArticles);
			// Set after onSuccess, so an exception from a listener leaves it false and is reported
			// through onFail.
			isRequestSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, resultCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		// A 404 status means there are no articles for this page; it becomes a success with the
		// payload "No Data", so executeHttp returns true and the base failure handler is skipped.
		if (mStatusCode == 404) {
			onSuccess("No Data");
			isRequestSuccess = true;
			return;
		}
		super.onRequestFail(error);
	}

	@Override
	public Request clone() {
		// index and limit go back in as minId and maxLimt, so the copy asks for the same page with
		// the same clearData and category.
		return new GetSelectionVIPArticleRequest(getId(), sessionKey, userId, device,
				index, limit, clearData, category);
	}
}
