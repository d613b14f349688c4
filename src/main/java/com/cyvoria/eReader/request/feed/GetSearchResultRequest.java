/*
 * Runs a book search against the feed API for one keyword and page, and mirrors the outcome into
 * local search data through SyncDataLogic. The constructor copies the search parameters and both
 * token headers, and getUrl fills the stored endpoint template with keyword and page.
 * onRequestFinished decodes the JSON body, unwrapping gzip when the header says so. A 200 reply
 * with data is stored under the user and search id, and the books it lists are then fetched. A 404
 * reply clears the user's search data, and so do parse errors and network failures, which also
 * report a failure.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetSearchResultRequest extends FeedRequest {

	private String userId = "";
	private String keyword = "";
	private int page = 1;

	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	/**
	 * searchId is never sent to the server; it is handed back through onSuccess so listeners can
	 * tell which search finished.
	 */
	private String searchId = "";

	public GetSearchResultRequest(long id, GetBookSearchResultParam param) {
		super(id, FeedApiURL.GetBookSearchResult(), FeedAccept.FEED_ACCEPT_V1);
		setRequestContentType("application/json");
		userId = param.userId;
		keyword = param.keyword;
		page = param.page;
		searchId = param.searchId;
		
		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);

		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		
		
		// keyword and page are registered as request entities in addition to being formatted into
		// the URL by getUrl.
		addEntity("keyword", keyword);
		addIntEntity("page", page);
		setRequestMethod(HttpRequest.RequestType.GET);
	}
	
	
	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// mURL still holds the unfilled template here; its first placeholder takes keyword and its
		// second takes page, in that order.
		formatter.format(mURL, keyword, page);
		formatter.close();

		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream inputStream = null;
		try {
			// Only a body sent with Content-Encoding gzip is unwrapped; any other body is read as
			// it arrives.
			inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream)
					: stream;

			String response = IOUtils.toString(inputStream, "UTF-8");
			try {

				JSONObject jsonObject = new JSONObject(response);
				// Parsing into JSONObject first makes malformed text raise JSONException, caught
				// by the inner handler, before Gson reads it.
				response = jsonObject.toString();

				ServerSearchResult result = new Gson().fromJson(response,
						ServerSearchResult.class);
				// Storing the result needs all three: a parsed object, a non-null data block and
				// code 200.
				if (result != null && result.data != null && result.code == 200) {
					SyncDataLogic.getInstance().parseSearchResult(result, userId, searchId);
					// Ids are gathered from user_books first and then rent_books; an id present in
					// both lists is added twice.
					List<String> bookIdList = new ArrayList<String>();
					if (result.data.user_books != null && result.data.user_books.size() > 0) {
						for (ServerSearchResult.BookResult book : result.data.user_books) {
							bookIdList.add(book.book_id);
						}
					}

					if (result.data.rent_books != null && result.data.rent_books.size() > 0) {
						for (ServerSearchResult.BookResult book : result.data.rent_books) {
							bookIdList.add(book.book_id);
						}
					}


					// The single-book fetch starts only when at least one id was found, so an
					// empty result triggers no extra request.
					if (!bookIdList.isEmpty()) {
						SyncDataLogic.getInstance().getSingleBookNow("getbookonly", bookIdList);
					
					}
					
					onSuccess(searchId);
				} else if (result.code == 404) {
					// 404 no data

					// delete all search data when 404
					SyncDataLogic.getInstance().clearSearchResult(userId);
					onSuccess(searchId);
				} else {
					// Thrown so the outer catch clears the search data and reports failure, the
					// same as for any other error.
					throw new Exception("json failed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SyncDataLogic.getInstance().clearSearchResult(userId);
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
						mStatusCode, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			SyncDataLogic.getInstance().clearSearchResult(userId);
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, e.getMessage()));
		} finally {
			// Only the gzip wrapper created here is closed; a plain stream passed in is left open.
			if (inputStream instanceof GZIPInputStream) {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		// Network failures clear the user's search data too, after the base class has handled the
		// error.
		SyncDataLogic.getInstance().clearSearchResult(userId);
		LogUtil.d("###", "GetSearchResultRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		// The copy is rebuilt from the stored fields, including both tokens, so it sends the same
		// headers and query.
		GetBookSearchResultParam paramModel = new GetBookSearchResultParam(userId, keyword,
				page, searchId, X_CSRF_TOKEN, X_AUTH_TOKEN);
		
		return new GetSearchResultRequest(getId(), paramModel);
	}
}
