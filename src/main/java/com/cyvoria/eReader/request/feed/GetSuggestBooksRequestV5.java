/*
 * Fetches suggested books for one package and category, stores them through SyncDataLogic and
 * records the fetch time as that category's last update. The timestamp is taken when the response
 * arrives, before parsing, and is written only after parseSuggestBook returns, so a failed parse
 * leaves the stored last-update time unchanged.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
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

public class GetSuggestBooksRequestV5 extends FeedRequest {
	private String sessionKey;
	private String category;
	private String pkg;
	private String userId;

	private int startIndex = 1;
	/**
	 * maxResult is never reassigned in this class, so every URL ends in &maxResult=0.
	 */
	private int maxResult = 0;
	private String memberId = "";

	/**
	 * Epoch seconds as a decimal string, set in onRequestFinished and read by setLastUpdateTime;
	 * e.g. 12345678 ms gives 12345 after integer division by 1000.
	 */
	private String lastModifiedTime;

	public GetSuggestBooksRequestV5(long customId, String sessionKey,
									String userId, String pkg, String category) {
		super(customId, FeedApiURL.GetSuggestBooksV5(),
				FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.pkg = pkg;
		this.category = category;
		this.sessionKey = sessionKey;
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder finalUrl = new StringBuilder();
		Formatter formatter = new Formatter(finalUrl);
		// mURL takes only the session key; pkg, category and userId are not part of the URL and
		// are used only when storing the result.
		formatter.format(mURL, sessionKey);
		formatter.close();

		String url = finalUrl.toString();

		StringBuilder MaxResultUrl = new StringBuilder();
		MaxResultUrl.append(url + "&maxResult=" + maxResult);

		return MaxResultUrl.toString();
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream onRequestFinishedStream = null;
		try {
			onRequestFinishedStream = "gzip"
					.equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;
			// 更新最後更新時間戳記
			this.lastModifiedTime = "" + System.currentTimeMillis() / 1000L;

			Gson gson = new Gson();
			ServerSuggestBooks result = gson.fromJson(new InputStreamReader(onRequestFinishedStream), ServerSuggestBooks.class);

			// A null body and a non-zero code throw the same exception, which the catch turns into
			// onFail; on success the series count is refreshed after the timestamp is saved and
			// before onSuccess.
			if (result != null && result.getResultCode().equals("0")) {
				SyncDataLogic.getInstance().parseSuggestBook(result, this.userId, category);
				setLastUpdateTime();
				SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
				onSuccess(result);
			} else {
				throw new Exception("Error ServerSuggestBooks = null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (onRequestFinishedStream instanceof GZIPInputStream) {
				FileUtil.safeClose(onRequestFinishedStream);
			}
		}
	}

	/**
	 * 更新個別Category的最後更新時間戳記
	 */
	private void setLastUpdateTime() {
		// Keyed by userId, pkg and category, so each package and category pair keeps its own
		// last-update value.
		PersonalLogic.getInstance().setBookListLastUpdate(this.userId, pkg, category, this.lastModifiedTime);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);

		LogUtil.d("###", "GetSuggestBooksRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		return new GetSuggestBooksRequestV5(getId(), sessionKey, userId, pkg, category);
	}
}
