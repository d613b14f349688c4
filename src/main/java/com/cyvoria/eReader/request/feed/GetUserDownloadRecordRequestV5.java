/*
 * Fetches the user's download records for a day range and page, stores them for the current user
 * through SyncDataLogic, and reports the parsed object. It also maintains two shared flags in
 * StaticResource. updateDownloadHistory is cleared as soon as a response arrives.
 * isDownloadHistoryUpdating is cleared when response processing ends, whatever the outcome, and
 * also when the request fails. The body is decoded from gzip when flagged, read as UTF-8, checked
 * as JSON, then mapped with Gson.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetUserDownloadRecordRequestV5 extends FeedRequest {

	private String sessionKey;
	private String days;
	private String startIndex;
	private String maxResult;

	public GetUserDownloadRecordRequestV5(long id, String sessionKey,
			String days, String startIndex, String maxResult) {
		super(id, FeedApiURL.GetUserDownloadListV5(),
				FeedAccept.FEED_ACCEPT_V2);
		this.sessionKey = sessionKey;
		this.days = days;
		this.startIndex = startIndex;
		this.maxResult = maxResult;
		setRequestMethod(RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		// Template arguments are positional: session key, days, start index, then max result
		// count, all passed as strings.
		formatter.format(mURL, sessionKey, days, startIndex, maxResult);
		formatter.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		// Cleared before parsing, so it is already false even if the response then fails to parse.
		StaticResource.updateDownloadHistory.set(false);
		InputStream input = result;
		try {
			String response = null;
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}
			response = IOUtils.toString(input, "UTF-8");
			try {
				// Parse the data with JSON
				JSONObject json = new JSONObject(response);
				ServerUserDownloadRecords serverResult = new Gson().fromJson(
						json.toString(), ServerUserDownloadRecords.class);
				if (serverResult == null) {
					throw new Exception("Error No Data");
				}

				String user = SystemManager.getInstance().getCurrentUser();
				// Records are saved for the user SystemManager reports at this moment.
				SyncDataLogic.getInstance().parseUserDownloadRecord(
						serverResult, user);

				onSuccess(serverResult);

			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode,
						e.getMessage()));
			}

		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode,
					e.getMessage()));
		} finally {
			if (input instanceof GZIPInputStream) {
				IOUtils.closeQuietly(input);
			}
			// Runs after every outcome of this method, so the updating flag does not stay set once
			// a response has been processed.
			StaticResource.isDownloadHistoryUpdating.set(false);
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);

		Log.i("###",
				"GetUserDownloadRecordRequestV5 onRequestFail:"
						+ error.getErrorCode() + " msg:" + error.getErrorMsg());
		// A failed request clears the same flag, so both exits from the request end the update.
		StaticResource.isDownloadHistoryUpdating.set(false);

	}

	@Override
	public Request clone() {
		return new GetUserDownloadRecordRequestV5(getId(), sessionKey, days,
				startIndex, maxResult);
	}
}
